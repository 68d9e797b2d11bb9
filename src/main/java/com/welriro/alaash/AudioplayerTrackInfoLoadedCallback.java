package com.welriro.alaash;

final class AudioplayerTrackInfoLoadedCallback
implements TrackInfoCallback
{
  final AudioplayerActivity this$0;
  final AudioItem val$a;

  AudioplayerTrackInfoLoadedCallback(AudioplayerActivity activity, AudioItem item)
  {
    this$0 = activity;
    val$a = item;
  }

  /**
   * Title and path always come from the item. With a null result, artist, album and genre are
   * blank. The comment is always cleared. Dialog 3 is removed before dialog 2 is shown.
   */
  @Override
  public final void onTrackInfo(TrackInfo inf)
  {
    this$0.removeDialog(3);
    AudioplayerActivity.stopTrackInfoRequest(this$0);
    this$0.infoTitle = val$a.title;
    if (inf != null)
    {
      this$0.infoArtist = inf.artist;
      this$0.infoAlbum = inf.album;
      this$0.infoGenre = inf.genre;
    }
    else
    {
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoGenre = "";
    }
    this$0.infoComment = "";
    this$0.infoPath = val$a.url;
    AudioplayerActivity.updateTrackInfo(this$0);
    this$0.trackInfoShown = true;
    AudioplayerActivity.refreshControls(this$0);
    this$0.showDialog(2);
  }
}
