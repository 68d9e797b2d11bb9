package com.welriro.alaash;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IntentService that downloads FROM_URI (an http(s) or file url) to TO_PATH, one download at a time
 * on its worker thread, sending ACCEPT_HEADER and refusing the UNACCEPTABLE_MIME_TYPES as an error.
 * The file is written to TO_PATH.tmp and moved to TO_PATH when complete. The results are local
 * broadcasts that carry the request's extras: DOWNLOADING, PROGRESS (with PROGRESS_BYTES and
 * TOTAL_BYTES), DOWNLOADED, CANCELLED and ERROR (with ERROR_MESSAGE). CANCEL is acted on in
 * onStartCommand on the main thread, so it reaches a download in progress.
 */
public class FileDownloader extends IntentService
{
  private static final String CANCEL = "com.welriro.alaash.FileDownloader.action.CANCEL";
  private static final String BROADCAST = "com.welriro.alaash.FileDownloader.broadcast.";
  private static final String EXTRA = "com.welriro.alaash.extra.";

  /**
   * The TIMESTAMP of the last CANCEL of each uri: it stops the downloads of that uri requested no
   * later.
   */
  private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();
  private LocalBroadcastManager localBroadcastManager;

  public FileDownloader()
  {
    super("FileDownloader");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && CANCEL.equals(intent.getAction()))
    {
      cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"),
          intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
    }
    // A CANCEL is still queued by super, and reaches onHandleIntent as a no-op.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if ((intent == null) || CANCEL.equals(intent.getAction())) return;

    File to = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
    File temp = new File(to.getPath() + ".tmp");
    localBroadcastManager.sendBroadcast(result(intent, "DOWNLOADING"));
    try
    {
      if (!download(intent, temp))
      {
        localBroadcastManager.sendBroadcast(result(intent, "CANCELLED"));
      }
      else if (temp.renameTo(to))
      {
        localBroadcastManager.sendBroadcast(result(intent, "DOWNLOADED"));
      }
      else
      {
        throw new IOException("Unable to move the download to " + to);
      }
    }
    catch (IOException e)
    {
      localBroadcastManager.sendBroadcast(result(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.toString()));
    }
    finally
    {
      temp.delete();
    }
  }

  /**
   * Returns false when cancelled, true when the whole file is in temp.
   */
  private boolean download(Intent intent, File temp) throws IOException
  {
    String uri = intent.getStringExtra(EXTRA + "FROM_URI");
    long requested = intent.getLongExtra(EXTRA + "TIMESTAMP", 0L);
    URLConnection connection = new URL(uri).openConnection();
    String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
    if (accept != null) connection.setRequestProperty("Accept", accept);

    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp))
    {
      // The type without its parameters: "text/html" of "text/html; charset=utf-8"
      String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
      List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
      if ((unacceptable != null) && unacceptable.contains(type))
      {
        throw new IOException("Unacceptable content type " + type);
      }

      // 0 when the server does not tell the size
      long total = Math.max(0, connection.getContentLength()), done = 0, shown = 0;
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) >= 0; )
      {
        Long cancelled = cancelTimes.get(uri);
        if ((cancelled != null) && (cancelled >= requested)) return false;

        out.write(buffer, 0, n);
        done += n;
        // At most four PROGRESS broadcasts a second
        if (System.currentTimeMillis() - shown >= 250)
        {
          shown = System.currentTimeMillis();
          localBroadcastManager.sendBroadcast(result(intent, "PROGRESS")
              .putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
        }
      }
    }
    return true;
  }

  private static Intent result(Intent request, String name)
  {
    return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
  }
}
