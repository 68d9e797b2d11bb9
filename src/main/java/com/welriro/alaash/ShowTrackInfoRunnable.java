/*
 * Shows track info built from the AudioItem alone, with artist, album, genre and extra left blank.
 * It first removes dialog 3, stops the pending track-info request and refreshes the controls.
 */
package com.welriro.alaash;

final class ShowTrackInfoRunnable implements Runnable {
	
	final Audioplayer_1591274261_c37bdd63c1 owner;
	
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audioplayer_1591274261_c37bdd63c1 owner, AudioItem item) {
		
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		
		this.owner.removeDialog(3);
		
		Audioplayer_1591274261_c37bdd63c1.stopTrackInfoRequest(this.owner);
		
		Audioplayer_1591274261_c37bdd63c1.refreshControls(this.owner);
		
		this.owner.infoTitle = this.item.title;
		this.owner.infoArtist = "";
		this.owner.infoAlbum = "";
		this.owner.infoGenre = "";
		this.owner.infoExtra = "";
		this.owner.infoDescription = this.item.description;
		// Called only after every info field is set, so it works from the new values.
		Audioplayer_1591274261_c37bdd63c1.updateTrackInfo(this.owner);
		this.owner.trackInfoShown = true;
		this.owner.showDialog(2);
	}
}
