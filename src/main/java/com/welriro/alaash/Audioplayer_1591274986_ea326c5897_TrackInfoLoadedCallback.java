/*
 * Receives the result of a track-info lookup for one AudioItem, copies it into the owner
 * activity's track fields, closes dialog 3 and opens dialog 2. A null result sets artist, album
 * and genre to empty strings. Title and url always come from the item, and comment is always
 * emptied.
 */
package com.welriro.alaash;

final class Audioplayer_1591274986_ea326c5897_TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audioplayer_1591274986_ea326c5897 owner;
    final AudioItem item;

    Audioplayer_1591274986_ea326c5897_TrackInfoLoadedCallback(Audioplayer_1591274986_ea326c5897 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        Audioplayer_1591274986_ea326c5897.stopTrackInfoRequest(owner);
        owner.trackTitle = item.title;
        if (trackInfo != null)
        {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackGenre = trackInfo.genre;
        } else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }
        owner.trackComment = "";
        owner.trackUrl = item.url;
        Audioplayer_1591274986_ea326c5897.updateTrackInfo(owner);
        // The flag is set before refreshControls runs, so that call already reads it as true.
        owner.showTrackDialog = true;
        Audioplayer_1591274986_ea326c5897.refreshControls(owner);
        owner.showDialog(2);
    }
}
