/*
 * Fetch callback for the Audioplayer_1591274986_ea326c5897 screen. Each result goes, with the
 * screen and track, to that screen's handleDownloadResult, and some status messages are kept.
 */
package com.welriro.alaash;

final class Audioplayer_1591274986_ea326c5897_TrackFetchCallback implements MediaRequest.Callback {
    final Audioplayer_1591274986_ea326c5897 owner;
    final AudioItem item;

    Audioplayer_1591274986_ea326c5897_TrackFetchCallback(Audioplayer_1591274986_ea326c5897 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(FetchResult result)
    {
        Audioplayer_1591274986_ea326c5897.handleDownloadResult(owner, item, result);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        switch (code)
        {
        // Codes other than -3 and -1 return without touching errorMessage.
        default:
            return;

        case -3: 
        case -1: 
            owner.errorMessage = message;
            break;
        }
    }
}
