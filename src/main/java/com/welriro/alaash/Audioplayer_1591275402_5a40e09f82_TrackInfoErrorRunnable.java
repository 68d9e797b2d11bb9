package com.welriro.alaash;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of the info dialog.
 */
final class Audioplayer_1591275402_5a40e09f82_TrackInfoErrorRunnable
  implements Runnable
{
  final Audioplayer_1591275402_5a40e09f82 owner;

  Audioplayer_1591275402_5a40e09f82_TrackInfoErrorRunnable(Audioplayer_1591275402_5a40e09f82 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
