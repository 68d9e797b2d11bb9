package com.welriro.alaash;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * IntentService that saves the cache map registered under FILENAME (AudioCacheService.putCacheMap)
 * to the app's private file of that name, on its worker thread, and broadcasts SAVED, or ERROR when
 * no map is registered or the file can't be written, with the request's extras. It is started with
 * startForegroundService, so each start puts it in the foreground until it stops.
 */
public class AudioCacheSaver extends IntentService
{
  public AudioCacheSaver()
  {
    super("AudioCacheSaver");
  }

  /**
   * The notification of the saver and the updater while they are in the foreground, on
   * AudioCacheService's channel.
   */
  static Notification notification(Context context)
  {
    return new NotificationCompat.Builder(context, AudioCacheService.AUDIO_DOWNLOAD_CHANNEL_ID)
        .setSmallIcon(android.R.drawable.stat_notify_sync)
        .build();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    startForeground(R.id.audio_cache_notification, notification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
    AudioCacheMap acMap = AudioCacheService.getCacheMap(filename);
    String result = "ERROR";
    try
    {
      if (acMap != null)
      {
        acMap.writeFile(this, filename);
        result = "SAVED";
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.welriro.alaash.AudioCacheSaver.broadcast." + result)
        .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
  }
}
