/*
 * Besides forwarding each result, it filters status reports. Only codes -3 and -1 overwrite the
 * activity's lastErrorMessage, so a later status with any other code leaves the last such message
 * in place.
 */
package com.welriro.alaash;

/**
 * Download listener tied to one item. Results are passed to handleDownloadResult on the activity.
 */
final class Audioplayer_1591275211_e55ba2038f_TrackFetchCallback implements MediaRequest.Callback
{
    final AudioItem item;
    final Audioplayer_1591275211_e55ba2038f activity;
    
    Audioplayer_1591275211_e55ba2038f_TrackFetchCallback(final Audioplayer_1591275211_e55ba2038f activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onResult(final FetchResult downloadResult) {
        Audioplayer_1591275211_e55ba2038f.handleDownloadResult(this.activity, this.item, downloadResult);
    }
    
    @Override
    public final void onStatus(final String message, final int code) {
        // Each matching call replaces the stored message, and earlier messages are not kept.
        if (code == -3 || code == -1) {
            this.activity.lastErrorMessage = message;
        }
    }
}
