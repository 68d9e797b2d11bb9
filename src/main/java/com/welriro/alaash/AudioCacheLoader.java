package com.welriro.alaash;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that reads the cache map saved in the app's private file FILENAME, on its worker
 * thread, registers it under that name with AudioCacheService.putCacheMap and broadcasts LOADED;
 * FILE_NOT_FOUND when there is no such file, ERROR when it can't be read. The broadcasts carry the
 * request's extras, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService
{
  public AudioCacheLoader()
  {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
    String result = "LOADED";
    try
    {
      AudioCacheService.putCacheMap(filename, AudioCacheMap.readFile(this, filename));
    }
    catch (FileNotFoundException e)
    {
      result = "FILE_NOT_FOUND";
    }
    catch (IOException e)
    {
      e.printStackTrace();
      result = "ERROR";
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.welriro.alaash.AudioCacheLoader.broadcast." + result)
        .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
  }
}
