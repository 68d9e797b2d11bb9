/*
 * Passes the fetch result for one AudioItem to handleDownloadResult on the outer activity. It
 * keeps selected status messages in the activity's statusMessage field, replacing whatever message
 * it held before.
 */
package com.welriro.alaash;

final class Audioplayer_1591275738_9b4efeb75a_TrackFetchCallback
    implements MediaRequest.Callback
{

    final Audioplayer_1591275738_9b4efeb75a outer;
    final AudioItem item;

    @Override
    public final void onResult(FetchResult result)
    {
        Audioplayer_1591275738_9b4efeb75a.handleDownloadResult(outer, item, result);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Keep the message only for the codes -3 and -1
        if(code == -3 || code == -1)
            outer.statusMessage = message;
    }

    Audioplayer_1591275738_9b4efeb75a_TrackFetchCallback(Audioplayer_1591275738_9b4efeb75a activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }
}
