/*
 * Handles a failed track-info lookup on the outer activity: it removes dialog 3, then shows
 * unable_to_get_track_info as a long toast, and dialog 2 is not opened.
 */
package com.welriro.alaash;

import android.widget.Toast;

final class Audioplayer_1591275738_9b4efeb75a_TrackInfoErrorRunnable
    implements Runnable
{

    final Audioplayer_1591275738_9b4efeb75a outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_1591275738_9b4efeb75a_TrackInfoErrorRunnable(Audioplayer_1591275738_9b4efeb75a activity)
    {
        outer = activity;
    }
}
