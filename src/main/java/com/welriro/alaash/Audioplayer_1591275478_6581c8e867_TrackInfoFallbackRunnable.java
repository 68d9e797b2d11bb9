/*
 * Opens dialog 2 for one AudioItem with no fetched track info. Dialog 3 is removed, the request
 * stopped and controls refreshed first. Then title and url are taken from the item, and artist,
 * album, genre and comment are emptied before updateTrackInfo runs.
 */
package com.welriro.alaash;

final class Audioplayer_1591275478_6581c8e867_TrackInfoFallbackRunnable
        implements Runnable {

    final Audioplayer_1591275478_6581c8e867 owner;

    private final AudioItem item;

    Audioplayer_1591275478_6581c8e867_TrackInfoFallbackRunnable(Audioplayer_1591275478_6581c8e867 owner, 
            AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Audioplayer_1591275478_6581c8e867.stopTrackInfoRequest(owner);
        Audioplayer_1591275478_6581c8e867.refreshControls(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackUrl = item.url;
        Audioplayer_1591275478_6581c8e867.updateTrackInfo(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);

    }
}
