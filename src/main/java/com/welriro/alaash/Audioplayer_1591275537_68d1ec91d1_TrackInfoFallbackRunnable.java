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
        Audioplayer_1591275537_68d1ec91d1 localAudioplayer_1591275537_68d1ec91d1 = player;
        AudioItem localAudioItem = item;
        localAudioplayer_1591275537_68d1ec91d1.trackUrl = item.url;
        // All fetched fields are cleared; only the URL and the description come from the item.
        player.trackTitle = "";
        player.trackArtist = "";
        player.trackAlbum = "";
        player.trackComment = "";
        player.trackDescription = localAudioItem.description;
        Audioplayer_1591275537_68d1ec91d1.updateTrackInfo(player);
        player.trackInfoShown = true;
        player.showDialog(2);
    }

    Audioplayer_1591275537_68d1ec91d1_TrackInfoFallbackRunnable(Audioplayer_1591275537_68d1ec91d1 paramAudioplayer_1591275537_68d1ec91d1, AudioItem paramAudioItem)
    {
        player = paramAudioplayer_1591275537_68d1ec91d1;
        item = paramAudioItem;
    }
}
