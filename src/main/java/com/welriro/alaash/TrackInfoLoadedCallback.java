package com.welriro.alaash;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audioplayer_1591274724_fbac206d40 function;
	final AudioItem audioItem;
	

	TrackInfoLoadedCallback(Audioplayer_1591274724_fbac206d40 player, AudioItem item){
		function = player;
		audioItem = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo){
		// Dialog 3 is removed before dialog 2 is shown.
		function.removeDialog(3);
		Audioplayer_1591274724_fbac206d40.stopTrackInfoRequest(function);
		function.trackInfoTitle = audioItem.title;
		
		// With no track info, artist, album and genre become empty strings. Title and URL always
		// come from the audio item.
		if(trackInfo != null){
			function.trackInfoArtist = trackInfo.artist;
			function.trackInfoAlbum = trackInfo.album;
			function.trackInfoGenre = trackInfo.genre;
		}else{
			function.trackInfoArtist = "";
			function.trackInfoAlbum = "";
			function.trackInfoGenre = "";
		}
		
		function.trackInfoComment = "";
		function.trackInfoUrl = audioItem.url;
		Audioplayer_1591274724_fbac206d40.updateTrackInfo(function);
		// Set before showDialog(2) is called.
		function.showingTrackInfo = true;
		Audioplayer_1591274724_fbac206d40.refreshControls(function);
		function.showDialog(2);
	}
	
}
