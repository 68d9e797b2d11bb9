/*
 * Binds the shared player screen to Audioplayer_1591275036_104fc309ba_PlaylistManager and creates
 * per-item handlers for fetch results and track info. The fetch callback records messages with
 * codes -3 and -1 in lastError. The loaded callback and the fallback runnable fill the info
 * fields, taking infoDescription from the item's description, push them through updateTrackInfo
 * and open dialog 2. The error runnable closes dialog 3 and shows a toast.
 */
package com.welriro.alaash;

import android.app.Service;
import android.content.Intent;

/**
 * Audio player screen whose playlist Audioplayer_1591275036_104fc309ba_PlaylistManager keeps.
 */
public class Audioplayer_1591275036_104fc309ba extends AudioplayerActivity
{
  // Set by this screen's track-info callbacks
  String lastError, infoDescription;

  @Override
  Class<? extends Service> playlistManager()
  {
    return Audioplayer_1591275036_104fc309ba_PlaylistManager.class;
  }

  @Override
  Intent createLoadIntent(String filename)
  {
    return Audioplayer_1591275036_104fc309ba_PlaylistManager.createLoadIntent(this, filename);
  }

  @Override
  String getActionPrefix()
  {
    return Audioplayer_1591275036_104fc309ba_PlaylistManager.getActionPrefix();
  }

  @Override
  void setCurrentPlaylist(Playlist playlist)
  {
    Audioplayer_1591275036_104fc309ba_PlaylistManager.setCurrentPlaylist(playlist);
  }

  @Override
  Playlist getCurrentPlaylist()
  {
    return Audioplayer_1591275036_104fc309ba_PlaylistManager.getCurrentPlaylist();
  }

  @Override
  boolean isLoadingOrExpanding()
  {
    return Audioplayer_1591275036_104fc309ba_PlaylistManager.isLoadingOrExpanding(this);
  }

  @Override
  MediaRequest.Callback newFetchCallback(AudioItem item)
  {
    return new Audioplayer_1591275036_104fc309ba_TrackFetchCallback(this, item);
  }

  @Override
  TrackInfoCallback newTrackInfoCallback(AudioItem item)
  {
    return new Audioplayer_1591275036_104fc309ba_TrackInfoLoadedCallback(this, item);
  }

  @Override
  Runnable newNoTagsRunnable(AudioItem item)
  {
    return new Audioplayer_1591275036_104fc309ba_TrackInfoFallbackRunnable(this, item);
  }

  @Override
  Runnable newFetchFailedRunnable()
  {
    return new Audioplayer_1591275036_104fc309ba_TrackInfoErrorRunnable(this);
  }

  static void updateTrackInfo(Audioplayer_1591275036_104fc309ba screen)
  {
    // The description fills the seventh argument, and the fifth and eighth are passed as null.
    // These handlers always set infoComment to an empty string.
    screen.putTrackInfo(screen.infoTitle, screen.infoArtist, screen.infoAlbum, screen.infoGenre, null,
        screen.infoComment, screen.infoDescription, null);
  }
}
