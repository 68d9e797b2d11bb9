package com.welriro.alaash;

final class Audioplayer_1591275537_68d1ec91d1_TrackInfoFallbackRunnable
        implements Runnable
{
    final Audioplayer_1591275537_68d1ec91d1 player;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Same steps as the track-info listener, but with nothing fetched. Here refreshControls runs
        // before the fields are set, not after updateTrackInfo.
        player.removeDialog(3);
        Audioplayer_1591275537_68d1ec91d1.stopTrackInfoRequest(player);
        Audioplayer_1591275537_68d1ec91d1.refreshControls(player);
        player.trackUrl = item.url;
        // All fetched fields are cleared; only the URL and the description come from the item.
        player.trackTitle = "";
        player.trackArtist = "";
        player.trackAlbum = "";
        player.trackComment = "";
        player.trackDescription = item.description;
        Audioplayer_1591275537_68d1ec91d1.updateTrackInfo(player);
        player.trackInfoShown = true;
        player.showDialog(2);
    }

    Audioplayer_1591275537_68d1ec91d1_TrackInfoFallbackRunnable(Audioplayer_1591275537_68d1ec91d1 activity, AudioItem audioItem)
    {
        player = activity;
        item = audioItem;
    }
}
