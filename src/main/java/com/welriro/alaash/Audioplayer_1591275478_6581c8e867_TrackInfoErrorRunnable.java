/*
 * Failure path for the 6581c8e867 screen's track-info request, built by that screen's
 * newFetchFailedRunnable.
 */
package com.welriro.alaash;

import android.widget.Toast;

final class Audioplayer_1591275478_6581c8e867_TrackInfoErrorRunnable
        implements Runnable {

    final Audioplayer_1591275478_6581c8e867 owner;

    Audioplayer_1591275478_6581c8e867_TrackInfoErrorRunnable(Audioplayer_1591275478_6581c8e867 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Dismisses dialog 3 and reports the failure; no track fields change.
        owner.removeDialog(3);
        // The owner activity serves as the toast's Context, and LENGTH_LONG keeps the message up
        // longer than LENGTH_SHORT would.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 
                Toast.LENGTH_LONG).show();
    }
}
