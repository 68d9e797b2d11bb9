package com.welriro.alaash;

final class AudioplayerTrackInfoFallbackRunnable
implements Runnable
{
  final AudioplayerActivity this$0;
  final AudioItem val$a;

  AudioplayerTrackInfoFallbackRunnable(AudioplayerActivity activity, AudioItem item)
  {
    this$0 = activity;
    val$a = item;
  }

  /**
   * Shows dialog 2 with only the item's title and path. Every tag field is left blank.
   */
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    AudioplayerActivity.stopTrackInfoRequest(this$0);
    AudioplayerActivity.refreshControls(this$0);
    this$0.infoTitle = val$a.title;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoGenre = "";
    this$0.infoComment = "";
    this$0.infoPath = val$a.url;
    AudioplayerActivity.updateTrackInfo(this$0);
    this$0.trackInfoShown = true;
    this$0.showDialog(2);
  }
}
