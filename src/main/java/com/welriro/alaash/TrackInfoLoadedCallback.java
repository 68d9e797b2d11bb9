/*
 * Handles a track info result: it removes dialog 3, stops the request, fills the player's track
 * info fields from the item and the result, then refreshes the controls and shows dialog 2.
 */
package com.welriro.alaash;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audioplayer_1591274724_fbac206d40 player;
	final AudioItem audioItem;
	

	TrackInfoLoadedCallback(Audioplayer_1591274724_fbac206d40 player, AudioItem item){
		this.player = player;
		audioItem = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo){
		player.removeDialog(3);
		Audioplayer_1591274724_fbac206d40.stopTrackInfoRequest(player);
		player.trackInfoTitle = audioItem.title;
		
		// A null result still opens the dialog, with artist, album and genre left blank; the
		// comment field is always blank on this path.
		if(trackInfo != null){
			player.trackInfoArtist = trackInfo.artist;
			player.trackInfoAlbum = trackInfo.album;
			player.trackInfoGenre = trackInfo.genre;
		}else{
			player.trackInfoArtist = "";
			player.trackInfoAlbum = "";
			player.trackInfoGenre = "";
		}
		
		player.trackInfoComment = "";
		player.trackInfoUrl = audioItem.url;
		Audioplayer_1591274724_fbac206d40.updateTrackInfo(player);
		player.showingTrackInfo = true;
		Audioplayer_1591274724_fbac206d40.refreshControls(player);
		player.showDialog(2);
	}
	
}
