/*
 * Completes a track-info lookup for one AudioItem: it removes dialog 3, stops the request, writes
 * the track fields and calls updateTrackInfo. It then sets showingTrackInfo, refreshes controls
 * and opens dialog 2.
 */
package com.welriro.alaash;

final class Audioplayer_1591275478_6581c8e867_TrackInfoLoadedCallback
        implements TrackInfoCallback {

    final Audioplayer_1591275478_6581c8e867 owner;

    private final AudioItem item;

    Audioplayer_1591275478_6581c8e867_TrackInfoLoadedCallback(Audioplayer_1591275478_6581c8e867 owner, 
            AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audioplayer_1591275478_6581c8e867.stopTrackInfoRequest(owner);
        owner.trackTitle = item.title;

        // A null result clears artist, album and genre. Title and url come from the item in both
        // cases, and comment is always emptied.
        if (trackInfo == null) {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }
        else {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackGenre = trackInfo.genre;
        }

        owner.trackComment = "";

        owner.trackUrl = item.url;
        Audioplayer_1591275478_6581c8e867.updateTrackInfo(owner);
        owner.showingTrackInfo = true;
        Audioplayer_1591275478_6581c8e867.refreshControls(owner);
        owner.showDialog(2);
    }
}
