/*
 * Passes the fetch result for one audio item to the activity's download handler and keeps some
 * status messages on the activity.
 */
package com.welriro.alaash;

final class TrackLoadListener implements MediaRequest.Callback {

	 final AudioItem audioItem;
	 final AudioplayerActivity outer;

	TrackLoadListener(AudioplayerActivity activity, AudioItem item) {
		this.outer = activity;
		this.audioItem = item;
	}

	@Override
	public final void onResult(FetchResult result) {
		AudioplayerActivity.handleDownloadResult(this.outer, this.audioItem, result);
	}

	@Override
	public final void onStatus(String message, int code) {
		// Only codes -3 and -1 replace the last status message; any other code is ignored.
		if (code == -3 || code == -1) {
			this.outer.lastStatusMessage = message;
		}
	}
}
