/*
 * A player screen that hands its playlist work to
 * Audioplayer_1591275537_68d1ec91d1_PlaylistManager and builds the objects that fetch a track and
 * show its info. Each factory method binds a new callback or runnable to this screen and, except
 * the fetch-failed one, to one AudioItem. The fetch callback stores status messages in fetchError;
 * the info callback and fallback runnable set the track fields and then call updateTrackInfo
 * before showing dialog 2.
 */
package com.welriro.alaash;

import android.app.Service;
import android.content.Intent;

/**
 * Audio player screen whose playlist Audioplayer_1591275537_68d1ec91d1_PlaylistManager keeps.
 */
public class Audioplayer_1591275537_68d1ec91d1 extends AudioplayerActivity
{
  // Set by this screen's track-info callbacks
  String fetchError, trackTitle, trackArtist, trackAlbum, trackComment, trackDescription, trackUrl;

  @Override
  Class<? extends Service> playlistManager()
  {
    return Audioplayer_1591275537_68d1ec91d1_PlaylistManager.class;
  }

  @Override
  Intent createLoadIntent(String filename)
  {
    return Audioplayer_1591275537_68d1ec91d1_PlaylistManager.createLoadIntent(this, filename);
  }

  @Override
  String getActionPrefix()
  {
    return Audioplayer_1591275537_68d1ec91d1_PlaylistManager.getPreferencesName();
  }

  @Override
  void setCurrentPlaylist(Playlist playlist)
  {
    Audioplayer_1591275537_68d1ec91d1_PlaylistManager.setCurrentPlaylist(playlist);
  }

  @Override
  Playlist getCurrentPlaylist()
  {
    return Audioplayer_1591275537_68d1ec91d1_PlaylistManager.getCurrentPlaylist();
  }

  /**
   * Passes this screen to the manager, which is given no other state.
   */
  @Override
  boolean isLoadingOrExpanding()
  {
    return Audioplayer_1591275537_68d1ec91d1_PlaylistManager.isLoadingOrExpanding(this);
  }

  @Override
  MediaRequest.Callback newFetchCallback(AudioItem item)
  {
    return new Audioplayer_1591275537_68d1ec91d1_TrackFetchCallback(this, item);
  }

  @Override
  TrackInfoCallback newTrackInfoCallback(AudioItem item)
  {
    return new Audioplayer_1591275537_68d1ec91d1_TrackInfoLoadedCallback(this, item);
  }

  @Override
  Runnable newNoTagsRunnable(AudioItem item)
  {
    return new Audioplayer_1591275537_68d1ec91d1_TrackInfoFallbackRunnable(this, item);
  }

  @Override
  Runnable newFetchFailedRunnable()
  {
    return new Audioplayer_1591275537_68d1ec91d1_TrackInfoErrorRunnable(this);
  }

  /**
   * Reads the fields the callbacks just assigned, so it must run after them; the fourth and fifth
   * arguments are always null here.
   */
  static void updateTrackInfo(Audioplayer_1591275537_68d1ec91d1 screen)
  {
    screen.putTrackInfo(screen.trackTitle, screen.trackArtist, screen.trackAlbum, null, null,
        screen.trackComment, screen.trackDescription, screen.trackUrl);
  }
}
