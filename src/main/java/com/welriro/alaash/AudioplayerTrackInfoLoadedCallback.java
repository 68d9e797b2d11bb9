/*
 * Runs on the UI thread once tags are read. It closes dialog 3, ends the request, fills the
 * screen's info fields and shows dialog 2.
 */
package com.welriro.alaash;

final class AudioplayerTrackInfoLoadedCallback
implements TrackInfoCallback
{
  final AudioplayerActivity activity;
  final AudioItem item;

  AudioplayerTrackInfoLoadedCallback(AudioplayerActivity activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    activity.removeDialog(3);
    // Clearing mediaRequest makes handleDownloadResult drop any later result of this request.
    AudioplayerActivity.stopTrackInfoRequest(activity);
    activity.infoTitle = item.title;
    if (info != null)
    {
      activity.infoArtist = info.artist;
      activity.infoAlbum = info.album;
      activity.infoGenre = info.genre;
    }
    else
    {
      // With null info, only the title and url lines show, since putTrackInfo skips empty fields.
      activity.infoArtist = "";
      activity.infoAlbum = "";
      activity.infoGenre = "";
    }
    activity.infoComment = "";
    activity.infoPath = item.url;
    AudioplayerActivity.updateTrackInfo(activity);
    activity.trackInfoShown = true;
    AudioplayerActivity.refreshControls(activity);
    activity.showDialog(2);
  }
}
