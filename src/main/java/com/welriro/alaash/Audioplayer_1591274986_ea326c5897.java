/*
 * Binds the shared player screen to Audioplayer_1591274986_ea326c5897_PlaylistManager and creates
 * the per-item handlers that write its fields. The fetch callback copies messages with codes -3
 * and -1 into errorMessage. The loaded callback and the fallback runnable set the track fields
 * from the item and any track info, push them through updateTrackInfo, set showTrackDialog and
 * open dialog 2.
 */
package com.welriro.alaash;

import android.app.Service;
import android.content.Intent;

/**
 * Audio player screen whose playlist Audioplayer_1591274986_ea326c5897_PlaylistManager keeps.
 */
public class Audioplayer_1591274986_ea326c5897 extends AudioplayerActivity
{
  // Set by this screen's track-info callbacks
  String errorMessage, trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackUrl;
  /**
   * Both handlers set this to true after updateTrackInfo. The loaded callback sets it before
   * refreshControls, and the fallback runnable sets it after refreshControls.
   */
  boolean showTrackDialog;

  @Override
  Class<? extends Service> playlistManager()
  {
    return Audioplayer_1591274986_ea326c5897_PlaylistManager.class;
  }

  @Override
  Intent createLoadIntent(String filename)
  {
    return Audioplayer_1591274986_ea326c5897_PlaylistManager.createLoadIntent(this, filename);
  }

  @Override
  String getActionPrefix()
  {
    return Audioplayer_1591274986_ea326c5897_PlaylistManager.getActionPrefix();
  }

  @Override
  void setCurrentPlaylist(Playlist playlist)
  {
    Audioplayer_1591274986_ea326c5897_PlaylistManager.setCurrentPlaylist(playlist);
  }

  @Override
  Playlist getCurrentPlaylist()
  {
    return Audioplayer_1591274986_ea326c5897_PlaylistManager.getCurrentPlaylist();
  }

  @Override
  boolean isLoadingOrExpanding()
  {
    return Audioplayer_1591274986_ea326c5897_PlaylistManager.isLoading(this);
  }

  @Override
  MediaRequest.Callback newFetchCallback(AudioItem item)
  {
    return new Audioplayer_1591274986_ea326c5897_TrackFetchCallback(this, item);
  }

  @Override
  TrackInfoCallback newTrackInfoCallback(AudioItem item)
  {
    return new Audioplayer_1591274986_ea326c5897_TrackInfoLoadedCallback(this, item);
  }

  @Override
  Runnable newNoTagsRunnable(AudioItem item)
  {
    return new Audioplayer_1591274986_ea326c5897_TrackInfoFallbackRunnable(this, item);
  }

  @Override
  Runnable newFetchFailedRunnable()
  {
    return new Audioplayer_1591274986_ea326c5897_TrackInfoErrorRunnable(this);
  }

  static void updateTrackInfo(Audioplayer_1591274986_ea326c5897 screen)
  {
    // These handlers always write trackComment as an empty string. The URL goes in the eighth
    // argument, after a null seventh.
    screen.putTrackInfo(screen.trackTitle, screen.trackArtist, screen.trackAlbum, screen.trackGenre,
        null, screen.trackComment, null, screen.trackUrl);
  }
}
