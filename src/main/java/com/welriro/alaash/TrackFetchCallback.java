/*
 * Forwards a fetch result, together with the item it was created for, to the player's static
 * download handler. It records a status message as the player's last error only for codes -3 and
 * -1.
 */
package com.welriro.alaash;

final class TrackFetchCallback implements MediaRequest.Callback {

	final Audioplayer_1591274724_fbac206d40 player;
	final AudioItem audioItem;
	
	TrackFetchCallback(Audioplayer_1591274724_fbac206d40 player, AudioItem item){  
		this.player = player;
		audioItem = item;
	}

	@Override
	public final void onResult(FetchResult result){
		Audioplayer_1591274724_fbac206d40.handleDownloadResult(player, audioItem, result);
	}

	@Override
	public final void onStatus(String message, int code){
		if(code == -3 || code == -1)
			player.lastErrorMessage = message;
	}
}
