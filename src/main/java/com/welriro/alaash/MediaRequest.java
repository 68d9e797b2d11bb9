package com.welriro.alaash;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Fetches a track to a local file in the app's cache on a worker thread: an http(s) url is
 * downloaded, a file shipped with the app (a path in its assets) is copied. A failure is reported
 * with onStatus(url, -1), a stop with onStatus(url, -3); the request always ends with onResult,
 * whose FetchResult holds no file when the fetch failed or was stopped.
 */
final class MediaRequest implements Runnable
{
  interface Callback
  {
    void onResult(FetchResult result);

    void onStatus(String message, int code);
  }

  private final Context context;
  private final String url;
  private final Callback callback;
  private volatile boolean stopped;

  MediaRequest(Context context, String url, Callback callback)
  {
    this.context = context.getApplicationContext();
    this.url = url;
    this.callback = callback;
  }

  void start()
  {
    new Thread(this, "MediaRequest").start();
  }

  void stop()
  {
    stopped = true;
  }

  @Override
  public void run()
  {
    File file = new File(context.getCacheDir(), url.substring(url.lastIndexOf('/') + 1));
    try (InputStream in = open(); OutputStream out = new FileOutputStream(file))
    {
      byte[] buffer = new byte[8192];
      int count;
      while (!stopped && ((count = in.read(buffer)) > 0))
      {
        out.write(buffer, 0, count);
      }
    }
    catch (IOException e)
    {
      callback.onStatus(url, -1);
      callback.onResult(new FetchResult(null));
      return;
    }
    if (stopped)
    {
      file.delete();
      callback.onStatus(url, -3);
      callback.onResult(new FetchResult(null));
      return;
    }
    callback.onResult(new FetchResult(file));
  }

  private InputStream open() throws IOException
  {
    if (url.startsWith("http://") || url.startsWith("https://"))
    {
      return new URL(url).openStream();
    }
    return context.getAssets().open(url);
  }
}
