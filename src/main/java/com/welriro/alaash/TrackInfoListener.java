/*
 * Receives the track info for one audio item, copies it into the activity's info fields, refreshes
 * the controls and shows dialog 2.
 */
package com.welriro.alaash;

final class TrackInfoListener implements TrackInfoCallback {

	 final AudioItem audioItem;
	 final AudioplayerActivity outer;

	 TrackInfoListener(AudioplayerActivity activity, AudioItem item) {
		this.outer = activity;
		this.audioItem = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.outer.removeDialog(3);
		AudioplayerActivity.stopTrackInfoRequest(this.outer);
		this.outer.infoTitle = this.audioItem.title;
		// Blanks these first so that a null info leaves them empty instead of holding the previous
		// track's values; title and path always come from the item.
		this.outer.infoArtist = this.outer.infoAlbum = this.outer.infoGenre = "";
		if (info != null) {
			this.outer.infoArtist = info.artist;
			this.outer.infoAlbum = info.album;
			this.outer.infoGenre = info.genre;
		}
		this.outer.infoComment = "";
		this.outer.infoPath = this.audioItem.url;
		AudioplayerActivity.updateTrackInfo(this.outer);
		this.outer.trackInfoShown = true;
		AudioplayerActivity.refreshControls(this.outer);
		this.outer.showDialog(2);
	}

}
