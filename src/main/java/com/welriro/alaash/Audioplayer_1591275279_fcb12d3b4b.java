/*
 * Binds the generic player screen to Audioplayer_1591275279_fcb12d3b4b_PlaylistManager. Each
 * override forwards to a static member of that manager, so loading, the current playlist and the
 * loading state are handled there rather than in this activity.
 */
package com.welriro.alaash;

import android.app.Service;
import android.content.Intent;

/**
 * Audio player screen whose playlist Audioplayer_1591275279_fcb12d3b4b_PlaylistManager keeps.
 */
public class Audioplayer_1591275279_fcb12d3b4b extends AudioplayerActivity
{
  @Override
  Class<? extends Service> playlistManager()
  {
    return Audioplayer_1591275279_fcb12d3b4b_PlaylistManager.class;
  }

  @Override
  Intent createLoadIntent(String filename)
  {
    return Audioplayer_1591275279_fcb12d3b4b_PlaylistManager.createLoadIntent(this, filename);
  }

  @Override
  String getActionPrefix()
  {
    return Audioplayer_1591275279_fcb12d3b4b_PlaylistManager.getActionPrefix();
  }

  /**
   * The call is static, so the playlist passed here does not go through this activity instance.
   */
  @Override
  void setCurrentPlaylist(Playlist playlist)
  {
    Audioplayer_1591275279_fcb12d3b4b_PlaylistManager.setCurrentPlaylist(playlist);
  }

  @Override
  Playlist getCurrentPlaylist()
  {
    return Audioplayer_1591275279_fcb12d3b4b_PlaylistManager.getCurrentPlaylist();
  }

  @Override
  boolean isLoadingOrExpanding()
  {
    return Audioplayer_1591275279_fcb12d3b4b_PlaylistManager.isLoadingOrExpanding(this);
  }
}
