/*
 * Binds the shared player screen to Audioplayer_1591274724_fbac206d40_PlaylistManager. Each
 * playlist hook forwards to one of that class's static methods, and the factory hooks build
 * per-item fetch and track-info handlers that hold this screen. The static updateTrackInfo pushes
 * the screen's track fields to putTrackInfo.
 */
package com.welriro.alaash;

import android.app.Service;
import android.content.Intent;

/**
 * Audio player screen whose playlist Audioplayer_1591274724_fbac206d40_PlaylistManager keeps.
 */
public class Audioplayer_1591274724_fbac206d40 extends AudioplayerActivity
{
  // Set by this screen's track-info callbacks
  String lastErrorMessage;
  String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoGenre, trackInfoComment, trackInfoUrl;
  boolean showingTrackInfo;

  @Override
  Class<? extends Service> playlistManager()
  {
    return Audioplayer_1591274724_fbac206d40_PlaylistManager.class;
  }

  @Override
  Intent createLoadIntent(String filename)
  {
    // Only the file name is passed here; the manager's static method builds the rest of the
    // intent.
    return Audioplayer_1591274724_fbac206d40_PlaylistManager.newLoadIntent(this, filename);
  }

  @Override
  String getActionPrefix()
  {
    return Audioplayer_1591274724_fbac206d40_PlaylistManager.getPrefix();
  }

  @Override
  void setCurrentPlaylist(Playlist playlist)
  {
    Audioplayer_1591274724_fbac206d40_PlaylistManager.setCurrentPlaylist(playlist);
  }

  @Override
  Playlist getCurrentPlaylist()
  {
    return Audioplayer_1591274724_fbac206d40_PlaylistManager.getCurrentPlaylist();
  }

  @Override
  boolean isLoadingOrExpanding()
  {
    return Audioplayer_1591274724_fbac206d40_PlaylistManager.isLoadingOrExpanding(this);
  }

  @Override
  MediaRequest.Callback newFetchCallback(AudioItem item)
  {
    // A new callback for each request keeps each result tied to the item it was fetched for.
    return new TrackFetchCallback(this, item);
  }

  @Override
  TrackInfoCallback newTrackInfoCallback(AudioItem item)
  {
    return new TrackInfoLoadedCallback(this, item);
  }

  @Override
  Runnable newNoTagsRunnable(AudioItem item)
  {
    return new TrackInfoFallbackRunnable(this, item);
  }

  @Override
  Runnable newFetchFailedRunnable()
  {
    return new TrackInfoErrorRunnable(this);
  }

  static void updateTrackInfo(Audioplayer_1591274724_fbac206d40 screen)
  {
    // Genre is followed by a null fifth argument and the comment by a null seventh, so the URL
    // goes in the eighth argument.
    screen.putTrackInfo(screen.trackInfoTitle, screen.trackInfoArtist, screen.trackInfoAlbum,
        screen.trackInfoGenre, null, screen.trackInfoComment, null, screen.trackInfoUrl);
  }
}
