package com.welriro.alaash;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * The cache entries of one cache file, keyed by the uri each is downloaded from, oldest first. Past
 * its capacity the oldest entry is dropped and its file deleted, and the listener is told. Every
 * map keeps its files in one directory, which AudioCacheService sets when it is created. Its
 * methods are synchronized: the saver, loader and updater use a map on their own threads.
 */
class AudioCacheMap
{
  interface CacheMapListener
  {
    void itemDeleted(String fromUri, String filePath, boolean deleted);
  }

  /**
   * A placeholder that holds nothing.
   */
  static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

  /**
   * The directory of the cached files: the folder "audio" in the app's cache directory.
   */
  static String directory = "";

  CacheMapListener listener;
  StatusListener statusListener;
  private final Map<String, CacheItem> items;

  AudioCacheMap(final int capacity, CacheMapListener cacheMapListener)
  {
    listener = cacheMapListener;
    items = new LinkedHashMap<String, CacheItem>()
    {
      @Override
      protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
      {
        if (size() <= capacity) return false;
        File file = new File(path(eldest.getValue()));
        boolean deleted = !file.exists() || file.delete();
        if (listener != null) listener.itemDeleted(eldest.getKey(), file.getPath(), deleted);
        return true;
      }
    };
  }

  /**
   * The entry of the uri, added as the newest when the map does not hold it yet.
   */
  private CacheItem item(String fromUri)
  {
    CacheItem item = items.get(fromUri);
    if (item == null)
    {
      item = new CacheItem();
      items.put(fromUri, item);
    }
    return item;
  }

  private static String path(CacheItem item)
  {
    return (item.fileName == null) ? "" : new File(directory, item.fileName).getPath();
  }

  synchronized void setProgress(String fromUri, int progress)
  {
    item(fromUri).progress = progress;
  }

  synchronized void setProgress(String fromUri, int progress, CacheItem.Status status)
  {
    item(fromUri).progress = progress;
    setStatus(fromUri, status);
  }

  synchronized void setStatus(String fromUri, CacheItem.Status status)
  {
    item(fromUri).status = status;
    if (statusListener != null) statusListener.statusChanged(fromUri, status);
  }

  synchronized void setFlag(String fromUri, boolean flag)
  {
    item(fromUri).flag = flag;
  }

  synchronized void setFileName(String fromUri, String fileName)
  {
    item(fromUri).fileName = fileName;
  }

  synchronized CacheItem.Status getStatus(String fromUri)
  {
    return getItem(fromUri).status;
  }

  synchronized boolean contains(String fromUri)
  {
    return items.containsKey(fromUri);
  }

  synchronized boolean isCached(String fromUri)
  {
    return getItem(fromUri).flag;
  }

  /**
   * The entry of the uri, or CacheItem.empty() when the map does not hold it.
   */
  synchronized CacheItem getItem(String fromUri)
  {
    CacheItem item = items.get(fromUri);
    return (item != null) ? item : CacheItem.empty();
  }

  /**
   * "" when the entry has no file.
   */
  synchronized String getFilePath(String fromUri)
  {
    return path(getItem(fromUri));
  }

  /**
   * Where FileDownloader writes the file until it is complete; "" when the entry has no file.
   */
  synchronized String getTempPath(String fromUri)
  {
    String path = getFilePath(fromUri);
    return path.isEmpty() ? "" : path + ".tmp";
  }

  String getDirectory()
  {
    return directory;
  }

  /**
   * The same name for the same uri.
   */
  String generateFileName(String fromUri)
  {
    return UUID.nameUUIDFromBytes(fromUri.getBytes()).toString();
  }

  /**
   * Adds the other map's entries that this one lacks; the entries this map holds shadow the
   * other's.
   */
  synchronized void shadowedMergeCache(AudioCacheMap other)
  {
    synchronized (other)
    {
      for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
      {
        if (!items.containsKey(entry.getKey())) items.put(entry.getKey(), entry.getValue());
      }
    }
  }

  /**
   * Writes the entries, oldest first, to the app's private file of the given name, a plain
   * properties file that readFile reads.
   */
  synchronized void writeFile(Context context, String filename) throws IOException
  {
    Properties file = new Properties();
    int i = 0;
    for (Map.Entry<String, CacheItem> entry : items.entrySet())
    {
      String key = "item." + i++ + ".";
      file.setProperty(key + "uri", entry.getKey());
      if (entry.getValue().fileName != null) file.setProperty(key + "file", entry.getValue().fileName);
      file.setProperty(key + "status", entry.getValue().status.name());
      file.setProperty(key + "flag", String.valueOf(entry.getValue().flag));
    }
    file.setProperty("items", String.valueOf(i));
    try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
    {
      file.store(out, null);
    }
  }

  /**
   * A new map, with AudioCacheService.defaultCacheSize() and no listeners, of the entries that
   * writeFile wrote to the app's private file of the given name.
   *
   * @throws FileNotFoundException when there is no such file
   * @throws IOException when the file can't be read as a cache map
   */
  static AudioCacheMap readFile(Context context, String filename) throws IOException
  {
    AudioCacheMap acMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
    Properties file = new Properties();
    try (InputStream in = context.openFileInput(filename))
    {
      file.load(in);
      int count = Integer.parseInt(file.getProperty("items"));
      for (int i = 0; i < count; i++)
      {
        String key = "item." + i + ".";
        CacheItem item = acMap.item(file.getProperty(key + "uri"));
        item.fileName = file.getProperty(key + "file");
        item.status = CacheItem.Status.valueOf(file.getProperty(key + "status"));
        item.flag = Boolean.parseBoolean(file.getProperty(key + "flag"));
      }
    }
    catch (FileNotFoundException e)
    {
      throw e;
    }
    catch (IOException | RuntimeException e)
    {
      throw new IOException("Unreadable cache file " + filename, e);
    }
    return acMap;
  }
}
