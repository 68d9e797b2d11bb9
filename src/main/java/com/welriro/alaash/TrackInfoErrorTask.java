/*
 * Closes dialog 3 on the given activity, then shows a long toast saying the track info could not
 * be obtained.
 */
package com.welriro.alaash;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

	 final AudioplayerActivity outer;

	 TrackInfoErrorTask(AudioplayerActivity activity) {
		this.outer = activity;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
