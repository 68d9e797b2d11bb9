/*
 * Forwards the fetch result for the AudioItem given at construction to handleDownloadResult on the
 * outer activity. The status message is kept in fetchErrorMessage only when its code is -3 or -1.
 */
package com.welriro.alaash;

final class Audioplayer_1591275346_3a47536373_TrackFetchCallback implements MediaRequest.Callback {
    final Audioplayer_1591275346_3a47536373 outer;

    @Override
    public final void onResult(FetchResult result) {
        Audioplayer_1591275346_3a47536373.handleDownloadResult(outer, audioItem, result);
    }

    @Override
    public final void onStatus(String message, int code) {
        if (code == -3 || code == -1) {
            outer.fetchErrorMessage = message;
        }
    }

    Audioplayer_1591275346_3a47536373_TrackFetchCallback(Audioplayer_1591275346_3a47536373 audioplayer, AudioItem audioItem) {
        outer = audioplayer;
        this.audioItem = audioItem;
    }

    final AudioItem audioItem;
}
