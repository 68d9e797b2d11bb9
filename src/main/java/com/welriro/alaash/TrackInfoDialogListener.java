/*
 * Handles a finished track-info lookup for one AudioItem. It removes dialog 3 and stops the
 * request, fills the owner's info fields from the item and the returned TrackInfo, then updates
 * the info, refreshes the controls and shows dialog 2.
 */
package com.welriro.alaash;

final class TrackInfoDialogListener implements TrackInfoCallback {
	
	final Audioplayer_1591274261_c37bdd63c1 owner;
	
	final AudioItem item;
	
	TrackInfoDialogListener(Audioplayer_1591274261_c37bdd63c1 owner, AudioItem item) {
		
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		
		this.owner.removeDialog(3);
		
		Audioplayer_1591274261_c37bdd63c1.stopTrackInfoRequest(this.owner);
		
		this.owner.infoTitle = this.item.title;
		
		// A null result still shows the dialog, with artist, album and genre blank.
		if (info != null) {
			
			this.owner.infoArtist = info.artist;
			this.owner.infoAlbum = info.album;
			this.owner.infoGenre = info.genre;
			
		} else {
			
			this.owner.infoArtist = "";
			this.owner.infoAlbum = "";
			this.owner.infoGenre = "";
		}
		
		this.owner.infoExtra = "";
		
		this.owner.infoDescription = this.item.description;
		
		Audioplayer_1591274261_c37bdd63c1.updateTrackInfo(owner);
		
		this.owner.trackInfoShown = true;
		
		Audioplayer_1591274261_c37bdd63c1.refreshControls(this.owner);
		
		this.owner.showDialog(2);
	}
}
