/*
 * Fills the activity's info fields for one AudioItem without any looked-up track data, then shows
 * dialog 2. Title and description come from the item, while artist, album, genre and comment are
 * emptied.
 */
package com.welriro.alaash;

final class Audioplayer_1591275036_104fc309ba_TrackInfoFallbackRunnable implements Runnable {

    final AudioItem item;

    final Audioplayer_1591275036_104fc309ba activity;

    Audioplayer_1591275036_104fc309ba_TrackInfoFallbackRunnable(Audioplayer_1591275036_104fc309ba activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    public final void run() {
        activity.removeDialog(3);
        Audioplayer_1591275036_104fc309ba.stopTrackInfoRequest(activity);
        // refreshControls runs here before the fields and trackInfoShown are assigned, so it runs
        // while trackInfoShown has not yet been set true.
        Audioplayer_1591275036_104fc309ba.refreshControls(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoDescription = item.description;
        Audioplayer_1591275036_104fc309ba.updateTrackInfo(activity);
        activity.trackInfoShown = true;
        activity.showDialog(2);
    }
}
