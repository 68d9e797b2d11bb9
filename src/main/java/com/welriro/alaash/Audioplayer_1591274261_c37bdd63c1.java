/*
 * Ties the base screen to AudioplayerPlaylistManager, each hook calling the method of the same
 * name, and swaps in this screen's own four track-info callbacks, which showTrackInfo and
 * handleDownloadResult take in place of the defaults.
 */
package com.welriro.alaash;

import android.app.Service;
import android.content.Intent;

/**
 * Audio player screen whose playlist AudioplayerPlaylistManager keeps.
 */
public class Audioplayer_1591274261_c37bdd63c1 extends AudioplayerActivity
{
  // Set by this screen's track-info callbacks
  String lastFailedFile, infoExtra, infoDescription;

  @Override
  Class<? extends Service> playlistManager()
  {
    return AudioplayerPlaylistManager.class;
  }

  @Override
  Intent createLoadIntent(String filename)
  {
    return AudioplayerPlaylistManager.createLoadIntent(this, filename);
  }

  @Override
  String getActionPrefix()
  {
    return AudioplayerPlaylistManager.getActionPrefix();
  }

  @Override
  void setCurrentPlaylist(Playlist playlist)
  {
    AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
  }

  @Override
  Playlist getCurrentPlaylist()
  {
    return AudioplayerPlaylistManager.getCurrentPlaylist();
  }

  @Override
  boolean isLoadingOrExpanding()
  {
    return AudioplayerPlaylistManager.isLoadingOrExpanding(this);
  }

  @Override
  MediaRequest.Callback newFetchCallback(AudioItem item)
  {
    return new TrackDownloadListener(this, item);
  }

  @Override
  TrackInfoCallback newTrackInfoCallback(AudioItem item)
  {
    return new TrackInfoDialogListener(this, item);
  }

  @Override
  Runnable newNoTagsRunnable(AudioItem item)
  {
    return new ShowTrackInfoRunnable(this, item);
  }

  @Override
  Runnable newFetchFailedRunnable()
  {
    return new TrackInfoUnavailableRunnable(this);
  }

  /**
   * A static method hides, not overrides, the base's updateTrackInfo, so only calls naming this
   * class reach it; it shows infoExtra as the comment and infoDescription as the description, with
   * no year or url line.
   */
  static void updateTrackInfo(Audioplayer_1591274261_c37bdd63c1 screen)
  {
    screen.putTrackInfo(screen.infoTitle, screen.infoArtist, screen.infoAlbum, screen.infoGenre, null,
        screen.infoExtra, screen.infoDescription, null);
  }
}
