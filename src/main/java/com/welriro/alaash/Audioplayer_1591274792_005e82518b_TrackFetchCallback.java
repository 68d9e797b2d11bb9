/*
 * Fetch callback for the Audioplayer_1591274792_005e82518b screen. It passes each result, with its
 * screen and track, to that screen's handleDownloadResult.
 */
package com.welriro.alaash;

final class Audioplayer_1591274792_005e82518b_TrackFetchCallback
  implements MediaRequest.Callback
{
  final Audioplayer_1591274792_005e82518b outer;
  final AudioItem item;

  Audioplayer_1591274792_005e82518b_TrackFetchCallback(Audioplayer_1591274792_005e82518b activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }

  @Override
  public final void onResult(FetchResult result)
  {
    Audioplayer_1591274792_005e82518b.handleDownloadResult(this.outer, this.item, result);
  }

  @Override
  public final void onStatus(String message, int code)
  {
    // Only codes -3 and -1 store their message in lastError; any other status is ignored.
    if ((code == -3) || (code == -1))
      this.outer.lastError = message;
  }
}
