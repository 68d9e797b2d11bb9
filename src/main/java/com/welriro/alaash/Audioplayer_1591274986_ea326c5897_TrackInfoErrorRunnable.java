package com.welriro.alaash;

import android.widget.Toast;

final class Audioplayer_1591274986_ea326c5897_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1591274986_ea326c5897 owner;

    Audioplayer_1591274986_ea326c5897_TrackInfoErrorRunnable(Audioplayer_1591274986_ea326c5897 activity)
    {
        owner = activity;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is removed first, so the message is not shown under it.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
