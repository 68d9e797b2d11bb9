package com.welriro.alaash;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

	 final AudioplayerActivity outer;

	 TrackInfoErrorTask(AudioplayerActivity activity) {
		this.outer = activity;
		return;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
		return;
	}
}
