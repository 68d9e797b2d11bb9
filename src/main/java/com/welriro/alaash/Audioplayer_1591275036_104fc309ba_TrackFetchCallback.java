/*
 * Passes the outcome of a media fetch for one AudioItem to the activity's handleDownloadResult. A
 * status message is stored in lastError only for codes -3 and -1, and any other status code is
 * ignored.
 */
package com.welriro.alaash;

final class Audioplayer_1591275036_104fc309ba_TrackFetchCallback implements MediaRequest.Callback {

    final AudioItem item;

    final Audioplayer_1591275036_104fc309ba activity;

    Audioplayer_1591275036_104fc309ba_TrackFetchCallback(Audioplayer_1591275036_104fc309ba activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    public final void onResult(FetchResult result) {
        Audioplayer_1591275036_104fc309ba.handleDownloadResult(activity, item, result);
    }

    public final void onStatus(String message, int code) {
        if (code == -3 || code == -1) {
            activity.lastError = message;
        }
    }
}
