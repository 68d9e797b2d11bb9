/*
 * Applies a track-info lookup for one AudioItem to the player activity: it removes dialog 3, stops
 * the request, fills the track fields and calls updateTrackInfo. It then sets trackInfoShown,
 * refreshes controls and opens dialog 2.
 */
package com.welriro.alaash;

final class Audioplayer_1591275537_68d1ec91d1_TrackInfoLoadedCallback
        implements TrackInfoCallback
{
    final Audioplayer_1591275537_68d1ec91d1 player;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        player.removeDialog(3);
        Audioplayer_1591275537_68d1ec91d1.stopTrackInfoRequest(player);
        player.trackUrl = item.url;
        // Here title, artist and album come from the result, not the item, and a null result
        // empties all three. Url and description still come from the item.
        if (trackInfo != null)
        {
            player.trackTitle = trackInfo.title;
            player.trackArtist = trackInfo.artist;
            player.trackAlbum = trackInfo.album;
        }
        else
        {
            player.trackTitle = "";
            player.trackArtist = "";
            player.trackAlbum = "";
        }
        player.trackComment = "";
        player.trackDescription = item.description;
        Audioplayer_1591275537_68d1ec91d1.updateTrackInfo(player);
        player.trackInfoShown = true;
        Audioplayer_1591275537_68d1ec91d1.refreshControls(player);
        player.showDialog(2);
    }

    Audioplayer_1591275537_68d1ec91d1_TrackInfoLoadedCallback(Audioplayer_1591275537_68d1ec91d1 activity, AudioItem audioItem)
    {
        player = activity;
        item = audioItem;
    }
}
