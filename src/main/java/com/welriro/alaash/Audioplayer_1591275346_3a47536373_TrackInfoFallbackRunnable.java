/*
 * Shows dialog 2 for one AudioItem when no track info is available. After removing dialog 3 and
 * stopping the request, it sets the dialog fields to the item's title and url, with artist, album,
 * genre and comment left empty.
 */
package com.welriro.alaash;

final class Audioplayer_1591275346_3a47536373_TrackInfoFallbackRunnable implements Runnable {
    final Audioplayer_1591275346_3a47536373 outer;

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1591275346_3a47536373.stopTrackInfoRequest(outer);
        // Here refreshControls runs before the fields are assigned. In the track-info callback it runs
        // after them.
        Audioplayer_1591275346_3a47536373.refreshControls(outer);
        outer.dialogTitle = audioItem.title;
        outer.dialogArtist = "";
        outer.dialogAlbum = "";
        outer.dialogGenre = "";
        outer.dialogComment = "";
        outer.dialogLocation = audioItem.url;
        Audioplayer_1591275346_3a47536373.updateTrackInfo(outer);
        // trackInfoShown becomes true only after updateTrackInfo has run and just before dialog 2
        // opens.
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }

    Audioplayer_1591275346_3a47536373_TrackInfoFallbackRunnable(Audioplayer_1591275346_3a47536373 audioplayer, AudioItem audioItem) {
        outer = audioplayer;
        this.audioItem = audioItem;
    }

    final AudioItem audioItem;
}
