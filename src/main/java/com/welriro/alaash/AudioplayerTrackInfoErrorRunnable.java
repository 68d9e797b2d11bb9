package com.welriro.alaash;

import android.widget.Toast;

final class AudioplayerTrackInfoErrorRunnable
implements Runnable
{
  final AudioplayerActivity this$0;

  AudioplayerTrackInfoErrorRunnable(AudioplayerActivity activity)
  {
    this$0 = activity;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
