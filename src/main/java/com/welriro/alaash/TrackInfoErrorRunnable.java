/*
 * Removes the player's dialog 3, then shows a long toast with the unable_to_get_track_info string.
 */
package com.welriro.alaash;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable{
    final Audioplayer_1591274724_fbac206d40 player;

    TrackInfoErrorRunnable(final Audioplayer_1591274724_fbac206d40 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
