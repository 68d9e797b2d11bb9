package com.welriro.alaash;

final class Audioplayer_1591275211_e55ba2038f_TrackInfoFallbackRunnable implements Runnable
{
    final AudioItem item;
    final Audioplayer_1591275211_e55ba2038f activity;
    
    Audioplayer_1591275211_e55ba2038f_TrackInfoFallbackRunnable(final Audioplayer_1591275211_e55ba2038f activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    /**
     * Fallback without track info: the same fields as the track-info callback with artist, album
     * and genre blank. Here refreshControls runs before showingTrackInfo is set.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_1591275211_e55ba2038f.stopTrackInfoRequest(this.activity);
        Audioplayer_1591275211_e55ba2038f.refreshControls(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        Audioplayer_1591275211_e55ba2038f.updateTrackInfo(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
