/*
 * Handles a failed track-info lookup: dialog 3 is removed from the outer activity, and a long
 * toast with unable_to_get_track_info appears in its place.
 */
package com.welriro.alaash;

import android.widget.Toast;

final class Audioplayer_1591275346_3a47536373_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1591275346_3a47536373 outer;

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_1591275346_3a47536373_TrackInfoErrorRunnable(Audioplayer_1591275346_3a47536373 audioplayer) {
        outer = audioplayer;
    }
}
