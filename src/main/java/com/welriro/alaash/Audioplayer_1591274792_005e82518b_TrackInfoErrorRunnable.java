/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.welriro.alaash;

import android.widget.Toast;

/**
 * Reports that track info could not be obtained.
 */
final class Audioplayer_1591274792_005e82518b_TrackInfoErrorRunnable
  implements Runnable
{
  final Audioplayer_1591274792_005e82518b outer;

  Audioplayer_1591274792_005e82518b_TrackInfoErrorRunnable(Audioplayer_1591274792_005e82518b activity)
  {
    this.outer = activity;
  }

  @Override
  public final void run()
  {
    // removeDialog also drops the saved dialog, so a later showDialog(3) creates it again.
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
