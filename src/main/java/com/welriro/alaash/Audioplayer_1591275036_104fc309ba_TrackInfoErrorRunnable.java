/*
 * Ends a failed track-info request by removing dialog 3 and showing the unable_to_get_track_info
 * string as a long toast on the activity.
 */
package com.welriro.alaash;

import android.widget.Toast;

final class Audioplayer_1591275036_104fc309ba_TrackInfoErrorRunnable implements Runnable {
    private final Audioplayer_1591275036_104fc309ba activity;

    Audioplayer_1591275036_104fc309ba_TrackInfoErrorRunnable(Audioplayer_1591275036_104fc309ba activity) {
        this.activity = activity;
    }

    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
