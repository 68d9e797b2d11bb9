/*
 * Applies a finished track-info lookup for one AudioItem to the activity. Dialog 3 is removed and
 * the request stopped, the info fields are filled from the result and the item, updateTrackInfo is
 * called, and dialog 2 is opened. Title and description always come from the item, and comment is
 * always emptied.
 */
package com.welriro.alaash;

final class Audioplayer_1591275211_e55ba2038f_TrackInfoLoadedCallback implements TrackInfoCallback
{
    final AudioItem item;
    final Audioplayer_1591275211_e55ba2038f activity;
    
    Audioplayer_1591275211_e55ba2038f_TrackInfoLoadedCallback(final Audioplayer_1591275211_e55ba2038f activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audioplayer_1591275211_e55ba2038f.stopTrackInfoRequest(this.activity);
        this.activity.infoTitle = this.item.title;
        // With a null result, artist, album and genre become empty strings instead of keeping
        // earlier values.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoGenre = trackInfo.genre;
        }
        else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        Audioplayer_1591275211_e55ba2038f.updateTrackInfo(this.activity);
        // Set before refreshControls runs and before dialog 2 opens.
        this.activity.showingTrackInfo = true;
        Audioplayer_1591275211_e55ba2038f.refreshControls(this.activity);
        this.activity.showDialog(2);
    }
}
