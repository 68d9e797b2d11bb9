package com.welriro.alaash;

/**
 * Told of each status that an AudioCacheMap sets for an entry, with the uri of that entry.
 */
interface StatusListener
{
  void statusChanged(String fromUri, CacheItem.Status status);
}
