package com.welriro.alaash;

final class Audioplayer_1591275537_68d1ec91d1_TrackInfoLoadedCallback
        implements TrackInfoCallback
{
    final Audioplayer_1591275537_68d1ec91d1 player;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown at the end.
        player.removeDialog(3);
        Audioplayer_1591275537_68d1ec91d1.stopTrackInfoRequest(player);
        Audioplayer_1591275537_68d1ec91d1 localAudioplayer_1591275537_68d1ec91d1 = player;
        AudioItem localAudioItem = item;
        // The URL always comes from the item, never from the track info.
        localAudioplayer_1591275537_68d1ec91d1.trackUrl = item.url;
        if (paramTrackInfo != null)
        {
            player.trackTitle = paramTrackInfo.title;
            player.trackArtist = paramTrackInfo.artist;
            player.trackAlbum = paramTrackInfo.album;
        }
        else
        {
            // With no track info these are cleared, so values from the previous track are not
            // shown.
            player.trackTitle = "";
            player.trackArtist = "";
            player.trackAlbum = "";
        }
        // The comment is always cleared, whether or not track info arrived.
        player.trackComment = "";
        player.trackDescription = localAudioItem.description;
        Audioplayer_1591275537_68d1ec91d1.updateTrackInfo(player);
        player.trackInfoShown = true;
        Audioplayer_1591275537_68d1ec91d1.refreshControls(player);
        player.showDialog(2);
    }

    Audioplayer_1591275537_68d1ec91d1_TrackInfoLoadedCallback(Audioplayer_1591275537_68d1ec91d1 paramAudioplayer_1591275537_68d1ec91d1, AudioItem paramAudioItem)
    {
        player = paramAudioplayer_1591275537_68d1ec91d1;
        item = paramAudioItem;
    }
}
