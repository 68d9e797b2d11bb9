/*
 * Connects one MediaRequest to the owner activity for a single AudioItem. onResult passes every
 * FetchResult, together with the stored item, to handleDownloadResult. onStatus only updates the
 * owner's statusMessage, and only for the codes checked below.
 */
package com.welriro.alaash;

final class Audioplayer_1591275478_6581c8e867_TrackFetchCallback
        implements MediaRequest.Callback {

    final Audioplayer_1591275478_6581c8e867 owner;

    private final AudioItem item;

    Audioplayer_1591275478_6581c8e867_TrackFetchCallback(Audioplayer_1591275478_6581c8e867 owner, 
            AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onResult(FetchResult result) {
        Audioplayer_1591275478_6581c8e867.handleDownloadResult(owner, item, result);
    }

    @Override
    public void onStatus(String statusMessage, int code) {

        // Only codes -3 and -1 store the message; other codes keep the previous statusMessage.
        if (code == -3 ||
                code == -1) {

            owner.statusMessage = statusMessage;
        }

    }
}
