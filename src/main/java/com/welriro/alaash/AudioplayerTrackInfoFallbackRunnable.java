/*
 * Posted to the UI thread by handleDownloadResult when the fetched file has no tags: closes dialog
 * 3, stops the request and refreshes the list.
 */
package com.welriro.alaash;

final class AudioplayerTrackInfoFallbackRunnable
implements Runnable
{
  final AudioplayerActivity activity;
  final AudioItem item;

  AudioplayerTrackInfoFallbackRunnable(AudioplayerActivity activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  /**
   * Shows dialog 2 with only the item's title and path. Every tag field is left blank.
   */
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    AudioplayerActivity.stopTrackInfoRequest(activity);
    AudioplayerActivity.refreshControls(activity);
    activity.infoTitle = item.title;
    activity.infoArtist = "";
    activity.infoAlbum = "";
    activity.infoGenre = "";
    activity.infoComment = "";
    activity.infoPath = item.url;
    // Runs after the fields are set; putTrackInfo drops the blank ones, leaving only the title and
    // url lines, and removes the old dialog 2 so showDialog rebuilds it.
    AudioplayerActivity.updateTrackInfo(activity);
    activity.trackInfoShown = true;
    activity.showDialog(2);
  }
}
