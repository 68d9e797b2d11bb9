/*
 * Passes a MediaRequest's fetch result, with the screen and track it belongs to, to
 * handleDownloadResult, and keeps some status messages.
 */
package com.welriro.alaash;

final class AudioplayerTrackFetchCallback
implements MediaRequest.Callback
{
  final AudioplayerActivity activity;
  final AudioItem item;

  AudioplayerTrackFetchCallback(AudioplayerActivity activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(FetchResult result)
  {
    AudioplayerActivity.handleDownloadResult(activity, item, result);         
  }

  @Override
  public final void onStatus(String message, int code)
  {
    // Only codes -3 and -1 overwrite lastStatusMessage; other statuses are ignored.
    if ((code == -3) || (code == -1))
    {
      activity.lastStatusMessage = message;
    }         
  }
}
