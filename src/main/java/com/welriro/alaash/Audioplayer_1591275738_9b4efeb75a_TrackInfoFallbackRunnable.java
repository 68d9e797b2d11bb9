/*
 * Opens the info dialog for one AudioItem without looked-up track data. After dialog 3 is removed,
 * the request stopped and controls refreshed, title and location come from the item, and artist,
 * album, genre and comment are emptied. trackInfoReady is set before dialog 2 opens.
 */
package com.welriro.alaash;

final class Audioplayer_1591275738_9b4efeb75a_TrackInfoFallbackRunnable
    implements Runnable
{

    final Audioplayer_1591275738_9b4efeb75a outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audioplayer_1591275738_9b4efeb75a.stopTrackInfoRequest(outer);
        Audioplayer_1591275738_9b4efeb75a.refreshControls(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoLocation = item.url;
        Audioplayer_1591275738_9b4efeb75a.updateTrackInfo(outer);
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }

    Audioplayer_1591275738_9b4efeb75a_TrackInfoFallbackRunnable(Audioplayer_1591275738_9b4efeb75a activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }
}
