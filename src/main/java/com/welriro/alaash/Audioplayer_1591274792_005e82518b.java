/*
 * Binds the shared player screen to Audioplayer_1591274792_005e82518b_PlaylistManager and supplies
 * per-item handlers. The fetch callback stores messages with codes -3 and -1 in lastError. The
 * loaded callback and the fallback runnable fill the track fields, call updateTrackInfo, set
 * infoLoaded and open dialog 2. The error runnable closes dialog 3 and shows a toast.
 */
package com.welriro.alaash;

import android.app.Service;
import android.content.Intent;

/**
 * Audio player screen whose playlist Audioplayer_1591274792_005e82518b_PlaylistManager keeps.
 */
public class Audioplayer_1591274792_005e82518b extends AudioplayerActivity
{
  // Set by this screen's track-info callbacks
  String lastError, trackTitle, trackArtist, trackAlbum, trackGenre, trackExtra, trackUrl;
  /**
   * Both the loaded callback and the fallback runnable set this to true only after the fields have
   * gone through updateTrackInfo, just before dialog 2 opens.
   */
  boolean infoLoaded;

  @Override
  Class<? extends Service> playlistManager()
  {
    return Audioplayer_1591274792_005e82518b_PlaylistManager.class;
  }

  @Override
  Intent createLoadIntent(String filename)
  {
    return Audioplayer_1591274792_005e82518b_PlaylistManager.createLoadIntent(this, filename);
  }

  @Override
  String getActionPrefix()
  {
    return Audioplayer_1591274792_005e82518b_PlaylistManager.getActionPrefix();
  }

  @Override
  void setCurrentPlaylist(Playlist playlist)
  {
    Audioplayer_1591274792_005e82518b_PlaylistManager.setCurrentPlaylist(playlist);
  }

  @Override
  Playlist getCurrentPlaylist()
  {
    return Audioplayer_1591274792_005e82518b_PlaylistManager.getCurrentPlaylist();
  }

  @Override
  boolean isLoadingOrExpanding()
  {
    return Audioplayer_1591274792_005e82518b_PlaylistManager.isLoadingOrExpanding(this);
  }

  @Override
  MediaRequest.Callback newFetchCallback(AudioItem item)
  {
    return new Audioplayer_1591274792_005e82518b_TrackFetchCallback(this, item);
  }

  @Override
  TrackInfoCallback newTrackInfoCallback(AudioItem item)
  {
    return new Audioplayer_1591274792_005e82518b_TrackInfoLoadedCallback(this, item);
  }

  @Override
  Runnable newNoTagsRunnable(AudioItem item)
  {
    return new Audioplayer_1591274792_005e82518b_TrackInfoFallbackRunnable(this, item);
  }

  @Override
  Runnable newFetchFailedRunnable()
  {
    return new Audioplayer_1591274792_005e82518b_TrackInfoErrorRunnable(this);
  }

  static void updateTrackInfo(Audioplayer_1591274792_005e82518b screen)
  {
    // trackExtra, which both handlers set to an empty string, fills the sixth argument, and
    // trackUrl, copied from the item, fills the eighth.
    screen.putTrackInfo(screen.trackTitle, screen.trackArtist, screen.trackAlbum, screen.trackGenre,
        null, screen.trackExtra, null, screen.trackUrl);
  }
}
