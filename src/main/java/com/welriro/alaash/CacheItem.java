package com.welriro.alaash;

/**
 * One entry of an AudioCacheMap: the name of its file in the cache directory, its status, its
 * download progress and its flag, which is set while its file is in the cache.
 */
class CacheItem
{
  enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

  String fileName;
  Status status = Status.READY;
  int progress;
  boolean flag;

  /**
   * An item with no file, READY and not cached: what a map answers for a uri it does not hold.
   */
  static CacheItem empty()
  {
    return new CacheItem();
  }
}
