/*
 * Ties the base screen to one manager: every hook but playlistManager calls that manager's static
 * method of the same name, and the default track-info callbacks are kept.
 */
package com.welriro.alaash;

import android.app.Service;
import android.content.Intent;

/**
 * Audio player screen whose playlist Audioplayer_1591274057_28b0aee1e4_PlaylistManager keeps.
 */
public class Audioplayer_1591274057_28b0aee1e4 extends AudioplayerActivity
{
  @Override
  Class<? extends Service> playlistManager()
  {
    return Audioplayer_1591274057_28b0aee1e4_PlaylistManager.class;
  }

  @Override
  Intent createLoadIntent(String filename)
  {
    return Audioplayer_1591274057_28b0aee1e4_PlaylistManager.createLoadIntent(this, filename);
  }

  @Override
  String getActionPrefix()
  {
    // The base builds the CANCEL and EXPAND actions and its broadcast filter from this prefix, so
    // it must be the manager's.
    return Audioplayer_1591274057_28b0aee1e4_PlaylistManager.getActionPrefix();
  }

  @Override
  void setCurrentPlaylist(Playlist playlist)
  {
    Audioplayer_1591274057_28b0aee1e4_PlaylistManager.setCurrentPlaylist(playlist);
  }

  @Override
  Playlist getCurrentPlaylist()
  {
    return Audioplayer_1591274057_28b0aee1e4_PlaylistManager.getCurrentPlaylist();
  }

  @Override
  boolean isLoadingOrExpanding()
  {
    return Audioplayer_1591274057_28b0aee1e4_PlaylistManager.isLoadingOrExpanding(this);
  }
}
