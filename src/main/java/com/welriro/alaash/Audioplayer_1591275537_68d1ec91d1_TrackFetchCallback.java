/*
 * Listens to one MediaRequest for a single AudioItem on behalf of the player activity, and
 * forwards results and selected status messages to it.
 */
package com.welriro.alaash;

final class Audioplayer_1591275537_68d1ec91d1_TrackFetchCallback
        implements MediaRequest.Callback
{
    final Audioplayer_1591275537_68d1ec91d1 player;
    final AudioItem item;

    @Override
    public final void onResult(FetchResult result)
    {
        // Passes the result to handleDownloadResult together with the item this callback was built for.
        Audioplayer_1591275537_68d1ec91d1.handleDownloadResult(player, item, result);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Only status codes -3 and -1 store their message in fetchError; any other code leaves the
        // previous message untouched.
        if ((code == -3) || (code == -1))
            player.fetchError = message;
    }

    Audioplayer_1591275537_68d1ec91d1_TrackFetchCallback(Audioplayer_1591275537_68d1ec91d1 activity, AudioItem audioItem)
    {
        player = activity;
        item = audioItem;
    }
}
