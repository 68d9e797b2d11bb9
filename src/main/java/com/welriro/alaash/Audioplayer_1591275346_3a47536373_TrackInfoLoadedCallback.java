/*
 * Handles a track-info lookup for one AudioItem on the outer activity: it removes dialog 3, stops
 * the request, fills the dialog fields, marks track info as shown, refreshes controls and opens
 * dialog 2.
 */
package com.welriro.alaash;

final class Audioplayer_1591275346_3a47536373_TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audioplayer_1591275346_3a47536373 outer;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audioplayer_1591275346_3a47536373.stopTrackInfoRequest(outer);
        outer.dialogTitle = audioItem.title;
        // Only artist, album and genre come from the result, and a null result sets them to empty
        // strings. Title and location always come from the item.
        if (trackInfo != null) {
            outer.dialogArtist = trackInfo.artist;
            outer.dialogAlbum = trackInfo.album;
            outer.dialogGenre = trackInfo.genre;
        } else {
            outer.dialogArtist = "";
            outer.dialogAlbum = "";
            outer.dialogGenre = "";
        }
        outer.dialogComment = "";
        outer.dialogLocation = audioItem.url;
        Audioplayer_1591275346_3a47536373.updateTrackInfo(outer);
        outer.trackInfoShown = true;
        Audioplayer_1591275346_3a47536373.refreshControls(outer);
        outer.showDialog(2);
    }

    Audioplayer_1591275346_3a47536373_TrackInfoLoadedCallback(Audioplayer_1591275346_3a47536373 audioplayer, AudioItem audioItem) {
        outer = audioplayer;
        this.audioItem = audioItem;
    }

    final AudioItem audioItem;
}
