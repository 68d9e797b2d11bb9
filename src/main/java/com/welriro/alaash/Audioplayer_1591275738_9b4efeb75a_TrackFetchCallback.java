package com.welriro.alaash;

/**
 * Forwards fetch results and status messages for one AudioItem to the outer instance.
 */
final class Audioplayer_1591275738_9b4efeb75a_TrackFetchCallback
    implements MediaRequest.Callback
{

    final Audioplayer_1591275738_9b4efeb75a outer;
    final AudioItem item;

    @Override
    public final void onResult(FetchResult fetchresult)
    {
        // The captured item is passed along so the outer instance knows which request the result
        // belongs to.
        Audioplayer_1591275738_9b4efeb75a.handleDownloadResult(outer, item, fetchresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Keep the message only for the codes -3 and -1
        if(i == -3 || i == -1)
            outer.statusMessage = s;
    }

    Audioplayer_1591275738_9b4efeb75a_TrackFetchCallback(Audioplayer_1591275738_9b4efeb75a audioplayer_1591275738_9b4efeb75a1, AudioItem audioitem)
    {
        outer = audioplayer_1591275738_9b4efeb75a1;
        item = audioitem;
    }
}
