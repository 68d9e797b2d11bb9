/*
 * Removes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.welriro.alaash;

import android.widget.Toast;

final class TrackInfoUnavailableRunnable implements Runnable {
	
	final Audioplayer_1591274261_c37bdd63c1 owner;
	
	TrackInfoUnavailableRunnable(Audioplayer_1591274261_c37bdd63c1 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		
		this.owner.removeDialog(3);
		
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
