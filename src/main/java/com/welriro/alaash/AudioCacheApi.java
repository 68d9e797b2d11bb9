/*
 * Declares what a bound client can ask of the cache service; every call but getDirectory and the
 * two that take a filename is keyed by the uri a file is downloaded from.
 */
package com.welriro.alaash;

import android.app.PendingIntent;

/**
 * The calls that AudioCacheService offers the clients bound to it through CacheBinder.
 */
interface AudioCacheApi
{
  void setProgress(String fromUri, int progress);

  void setProgress(String fromUri, int progress, CacheItem.Status status);

  void setStatus(String fromUri, CacheItem.Status status);

  void setFlag(String fromUri, boolean flag);

  boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

  boolean downloadFile(String fromUri);

  void cancelDownload(String fromUri);

  boolean containsItem(String fromUri);

  boolean isCached(String fromUri);

  CacheItem getCacheItem(String fromUri);

  boolean deleteFromCache(String fromUri);

  String getDirectory();

  String getFilePath(String fromUri);

  /**
   * AudioCacheMap's method of the same name gives the file path plus ".tmp", or "" when the entry
   * has no file.
   */
  String getTempPath(String fromUri);

  void loadIfNotFound(String filename);

  void setCurrentFile(String filename);
}
