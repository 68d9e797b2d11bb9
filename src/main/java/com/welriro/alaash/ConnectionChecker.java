package com.welriro.alaash;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection, from the system's ConnectivityManager.
 * AudioCacheService hands it the application context when it is created.
 */
final class ConnectionChecker
{
  static Context context;

  private ConnectionChecker()
  {
  }

  static boolean isConnected()
  {
    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo network = manager.getActiveNetworkInfo();
    return (network != null) && network.isConnected();
  }
}
