/*
 * Handles a track-info lookup for one AudioItem: it removes dialog 3, stops the request, copies
 * artist, album and genre from the result into the activity's info fields, and takes title and
 * description from the item. It then shows dialog 2.
 */
package com.welriro.alaash;

final class Audioplayer_1591275036_104fc309ba_TrackInfoLoadedCallback implements TrackInfoCallback {

    final AudioItem item;

    final Audioplayer_1591275036_104fc309ba activity;

    Audioplayer_1591275036_104fc309ba_TrackInfoLoadedCallback(Audioplayer_1591275036_104fc309ba activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audioplayer_1591275036_104fc309ba.stopTrackInfoRequest(activity);
        activity.infoTitle = item.title;
        // A null result blanks artist, album and genre rather than keeping whatever values those
        // fields held before.
        if (trackInfo != null) {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoGenre = trackInfo.genre;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoDescription = item.description;
        Audioplayer_1591275036_104fc309ba.updateTrackInfo(activity);
        activity.trackInfoShown = true;
        Audioplayer_1591275036_104fc309ba.refreshControls(activity);
        activity.showDialog(2);
    }
}
