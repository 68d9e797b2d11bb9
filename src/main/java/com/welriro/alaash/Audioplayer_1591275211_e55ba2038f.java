/*
 * Binds the shared player screen to Audioplayer_1591275211_e55ba2038f_PlaylistManager, an
 * IntentService that loads, expands and saves playlists on its worker thread and keeps the current
 * playlist in a static field. The hooks forward to that class's static methods, and the factory
 * hooks build per-item handlers that hold this screen.
 */
package com.welriro.alaash;

import android.app.Service;
import android.content.Intent;

/**
 * Audio player screen whose playlist Audioplayer_1591275211_e55ba2038f_PlaylistManager keeps.
 */
public class Audioplayer_1591275211_e55ba2038f extends AudioplayerActivity
{
  // Set by this screen's track-info callbacks
  String lastErrorMessage, infoDescription;
  boolean showingTrackInfo;

  @Override
  Class<? extends Service> playlistManager()
  {
    return Audioplayer_1591275211_e55ba2038f_PlaylistManager.class;
  }

  @Override
  Intent createLoadIntent(String filename)
  {
    // The returned intent carries a max age of 0, so the manager loads the file however old it is,
    // with no staleness check.
    return Audioplayer_1591275211_e55ba2038f_PlaylistManager.createLoadIntent(this, filename);
  }

  @Override
  String getActionPrefix()
  {
    // Returns the manager's preferences name with a trailing dot appended.
    return Audioplayer_1591275211_e55ba2038f_PlaylistManager.getPreferencesName();
  }

  @Override
  void setCurrentPlaylist(Playlist playlist)
  {
    Audioplayer_1591275211_e55ba2038f_PlaylistManager.setCurrentPlaylist(playlist);
  }

  @Override
  Playlist getCurrentPlaylist()
  {
    return Audioplayer_1591275211_e55ba2038f_PlaylistManager.getCurrentPlaylist();
  }

  @Override
  boolean isLoadingOrExpanding()
  {
    // Reads the status stored in the manager's shared preferences. It is true for LOADING or
    // EXPANDING.
    return Audioplayer_1591275211_e55ba2038f_PlaylistManager.isLoading(this);
  }

  @Override
  MediaRequest.Callback newFetchCallback(AudioItem item)
  {
    return new Audioplayer_1591275211_e55ba2038f_TrackFetchCallback(this, item);
  }

  @Override
  TrackInfoCallback newTrackInfoCallback(AudioItem item)
  {
    return new Audioplayer_1591275211_e55ba2038f_TrackInfoLoadedCallback(this, item);
  }

  @Override
  Runnable newNoTagsRunnable(AudioItem item)
  {
    return new Audioplayer_1591275211_e55ba2038f_TrackInfoFallbackRunnable(this, item);
  }

  @Override
  Runnable newFetchFailedRunnable()
  {
    return new Audioplayer_1591275211_e55ba2038f_TrackInfoErrorRunnable(this);
  }

  static void updateTrackInfo(Audioplayer_1591275211_e55ba2038f screen)
  {
    screen.putTrackInfo(screen.infoTitle, screen.infoArtist, screen.infoAlbum, screen.infoGenre, null,
        screen.infoComment, screen.infoDescription, null);
  }
}
