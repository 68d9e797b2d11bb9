package com.welriro.alaash;

import android.widget.Toast;

final class Audioplayer_1591275537_68d1ec91d1_TrackInfoErrorRunnable
        implements Runnable
{
    final Audioplayer_1591275537_68d1ec91d1 player;

    @Override
    public final void run()
    {
        player.removeDialog(3);
        // Dialog 3 is dismissed first so the toast is not left behind it.
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_1591275537_68d1ec91d1_TrackInfoErrorRunnable(Audioplayer_1591275537_68d1ec91d1 activity)
    {
        player = activity;
    }
}
