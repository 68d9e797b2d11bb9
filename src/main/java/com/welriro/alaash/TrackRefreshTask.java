/*
 * Fills the activity's track info from the item alone, leaving artist, album, genre and comment
 * empty, then shows dialog 2.
 */
package com.welriro.alaash;

final class TrackRefreshTask implements Runnable {

	 final AudioItem audioItem;
	 final AudioplayerActivity outer;

	 TrackRefreshTask(AudioplayerActivity activity, AudioItem item) {
		this.outer = activity;
		this.audioItem = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		AudioplayerActivity.stopTrackInfoRequest(this.outer);
		// Controls are refreshed here before trackInfoShown is set, whereas TrackInfoListener
		// refreshes them after setting it.
		AudioplayerActivity.refreshControls(this.outer);
		this.outer.infoTitle = this.audioItem.title;
		this.outer.infoArtist = this.outer.infoAlbum = this.outer.infoGenre = this.outer.infoComment = "";
		this.outer.infoPath = this.audioItem.url;
		AudioplayerActivity.updateTrackInfo(this.outer);
		this.outer.trackInfoShown = true;
		this.outer.showDialog(2);
	}
}
