/*
 * Posted to the UI thread by AudioplayerActivity.handleDownloadResult when the fetch yields no
 * file: closes progress dialog 3 and shows a long failure toast.
 */
package com.welriro.alaash;

import android.widget.Toast;

final class AudioplayerTrackInfoErrorRunnable
implements Runnable
{
  final AudioplayerActivity activity;

  AudioplayerTrackInfoErrorRunnable(AudioplayerActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
