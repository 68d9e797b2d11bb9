package com.welriro.alaash;

final class TrackInfoFallbackRunnable implements Runnable{
    final Audioplayer_1591274724_fbac206d40 player;
    final AudioItem audioItem;

    TrackInfoFallbackRunnable(final Audioplayer_1591274724_fbac206d40 player, final AudioItem audioItem) {
        this.player = player;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // This shows the same dialog as the loaded callback but with no track info, so only title
        // and URL are filled. Here refreshControls runs before the fields are set, not after.
        this.player.removeDialog(3);
        Audioplayer_1591274724_fbac206d40.stopTrackInfoRequest(this.player);
        Audioplayer_1591274724_fbac206d40.refreshControls(this.player);
        this.player.trackInfoTitle = this.audioItem.title;
        this.player.trackInfoArtist = "";
        this.player.trackInfoAlbum = "";
        this.player.trackInfoGenre = "";
        this.player.trackInfoComment = "";
        this.player.trackInfoUrl = this.audioItem.url;
        Audioplayer_1591274724_fbac206d40.updateTrackInfo(this.player);
        this.player.showingTrackInfo = true;
        this.player.showDialog(2);
    }
}
