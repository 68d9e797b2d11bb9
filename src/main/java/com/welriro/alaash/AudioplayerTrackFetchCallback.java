package com.welriro.alaash;

/**
 * Callback bound to one AudioItem. Fetched results are passed on together with that item.
 */
final class AudioplayerTrackFetchCallback
implements MediaRequest.Callback
{
  final AudioplayerActivity this$0;
  final AudioItem val$a;

  AudioplayerTrackFetchCallback(AudioplayerActivity activity, AudioItem item)
  {
    this$0 = activity;
    val$a = item;
  }

  @Override
  public final void onResult(FetchResult res)
  {
    AudioplayerActivity.handleDownloadResult(this$0, val$a, res);         
  }

  @Override
  public final void onStatus(String message, int code)
  {
    // Only codes -3 and -1 keep their message. Other codes are ignored.
    if ((code == -3) || ((code == -1)))
    {
      this$0.lastStatusMessage = message;
    }         
  }
}
