/*
 * Callback for one MediaRequest and one AudioItem. A fetch result goes to handleDownloadResult
 * with the stored owner and item, and a status message is kept in downloadError only when its code
 * is -3 or -1.
 */
package com.welriro.alaash;

final class Audioplayer_1591275402_5a40e09f82_TrackFetchCallback
  implements MediaRequest.Callback
{
  final Audioplayer_1591275402_5a40e09f82 owner;
  final AudioItem audioItem;

  Audioplayer_1591275402_5a40e09f82_TrackFetchCallback(Audioplayer_1591275402_5a40e09f82 owner, AudioItem audioItem)
  {
    this.owner = owner;
    this.audioItem = audioItem;
  }

  @Override
  public final void onResult(FetchResult result)
  {
    Audioplayer_1591275402_5a40e09f82.handleDownloadResult(this.owner, this.audioItem, result);
  }

  @Override
  public final void onStatus(String message, int code)
  {
    if ((code == -3) || (code == -1))
      this.owner.downloadError = message;
  }
}
