/*
 * Turns a finished track-info lookup for one AudioItem into dialog 2. Dialog 3 is removed, the
 * request stopped, the info fields filled, updateTrackInfo called, trackInfoReady set and controls
 * refreshed before showDialog(2).
 */
package com.welriro.alaash;

final class Audioplayer_1591275738_9b4efeb75a_TrackInfoLoadedCallback
    implements TrackInfoCallback
{

    final Audioplayer_1591275738_9b4efeb75a outer;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        Audioplayer_1591275738_9b4efeb75a.stopTrackInfoRequest(outer);
        outer.infoTitle = item.title;
        // Artist, album and genre come from the result, or are emptied when it is null. Title and
        // location always come from the item.
        if(trackInfo != null)
        {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoGenre = trackInfo.genre;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoLocation = item.url;
        Audioplayer_1591275738_9b4efeb75a.updateTrackInfo(outer);
        outer.trackInfoReady = true;
        Audioplayer_1591275738_9b4efeb75a.refreshControls(outer);
        outer.showDialog(2);
    }

    Audioplayer_1591275738_9b4efeb75a_TrackInfoLoadedCallback(Audioplayer_1591275738_9b4efeb75a activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }
}
