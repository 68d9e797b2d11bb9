package com.welriro.alaash;

final class Audioplayer_1591275537_68d1ec91d1_TrackFetchCallback
        implements MediaRequest.Callback
{
    final Audioplayer_1591275537_68d1ec91d1 player;
    final AudioItem item;

    @Override
    public final void onResult(FetchResult paramFetchResult)
    {
        // Passes the result to handleDownloadResult together with the item this callback was built for.
        Audioplayer_1591275537_68d1ec91d1.handleDownloadResult(player, item, paramFetchResult);
    }

    @Override
    public final void onStatus(String paramString, int paramInt)
    {
        // Only codes -3 and -1 store the message in fetchError; all other codes are ignored.
        if ((paramInt == -3) || (paramInt == -1))
            player.fetchError = paramString;
    }

    Audioplayer_1591275537_68d1ec91d1_TrackFetchCallback(Audioplayer_1591275537_68d1ec91d1 paramAudioplayer_1591275537_68d1ec91d1, AudioItem paramAudioItem)
    {
        player = paramAudioplayer_1591275537_68d1ec91d1;
        item = paramAudioItem;
    }
}
