package com.welriro.alaash;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * IntentService that records a finished download in the cache map of another cache file
 * (AUDIO_CACHE_FILENAME): the map registered under that name, else the one saved in the app's
 * private file of that name, else a new one. The entry KEY gets the file at PATH, its flag and the
 * status DOWNLOADED, and the map is saved to that file. SAVED, or ERROR when the file can't be read
 * or written, is broadcast with the request's extras. It is started with startForegroundService, so
 * each start puts it in the foreground until it stops.
 */
public class AudioCacheUpdater extends IntentService
{
  private static final String SET_DOWNLOADED = "com.welriro.alaash.AudioCacheUpdater.action.SET_DOWNLOADED";
  private static final String EXTRA = "com.welriro.alaash.extra.";

  public AudioCacheUpdater()
  {
    super("AudioCacheUpdater");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (SET_DOWNLOADED.equals(intent.getAction()))
    {
      String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
      String uri = intent.getStringExtra(EXTRA + "KEY");
      String result = "SAVED";
      try
      {
        AudioCacheMap acMap = AudioCacheService.getCacheMap(filename);
        if ((acMap == null) && getFileStreamPath(filename).exists()) acMap = AudioCacheMap.readFile(this, filename);
        if (acMap == null) acMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);

        acMap.setFileName(uri, new File(intent.getStringExtra(EXTRA + "PATH")).getName());
        acMap.setFlag(uri, true);
        acMap.setStatus(uri, CacheItem.Status.DOWNLOADED);
        acMap.writeFile(this, filename);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        result = "ERROR";
      }
      LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.welriro.alaash.AudioCacheUpdater.broadcast." + result)
          .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
  }
}
