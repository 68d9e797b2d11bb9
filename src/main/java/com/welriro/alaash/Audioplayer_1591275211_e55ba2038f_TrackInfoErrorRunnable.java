/*
 * Runs when track info cannot be loaded: it removes dialog 3, so a later showDialog(3) builds that
 * dialog anew, and shows unable_to_get_track_info as a long toast.
 */
package com.welriro.alaash;

import android.widget.Toast;

final class Audioplayer_1591275211_e55ba2038f_TrackInfoErrorRunnable implements Runnable
{
    final Audioplayer_1591275211_e55ba2038f activity;
    
    Audioplayer_1591275211_e55ba2038f_TrackInfoErrorRunnable(final Audioplayer_1591275211_e55ba2038f activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
