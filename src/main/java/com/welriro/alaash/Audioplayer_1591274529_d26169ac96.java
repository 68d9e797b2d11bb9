/*
 * Ties the base screen to its manager and swaps in this screen's own track-info callbacks; the
 * current playlist is kept through the manager's setLoadedPlaylist and getLoadedPlaylist.
 */
package com.welriro.alaash;

import android.app.Service;
import android.content.Intent;

/**
 * Audio player screen whose playlist Audioplayer_1591274529_d26169ac96_PlaylistManager keeps.
 */
public class Audioplayer_1591274529_d26169ac96 extends AudioplayerActivity
{
  @Override
  Class<? extends Service> playlistManager()
  {
    return Audioplayer_1591274529_d26169ac96_PlaylistManager.class;
  }

  @Override
  Intent createLoadIntent(String filename)
  {
    return Audioplayer_1591274529_d26169ac96_PlaylistManager.createLoadIntent(this, filename);
  }

  @Override
  String getActionPrefix()
  {
    return Audioplayer_1591274529_d26169ac96_PlaylistManager.getActionPrefix();
  }

  @Override
  void setCurrentPlaylist(Playlist playlist)
  {
    // The base sets a new playlist here before asking for EXPAND, then reads it back through
    // getCurrentPlaylist on each load or expand broadcast, so both must reach the same stored
    // playlist.
    Audioplayer_1591274529_d26169ac96_PlaylistManager.setLoadedPlaylist(playlist);
  }

  @Override
  Playlist getCurrentPlaylist()
  {
    return Audioplayer_1591274529_d26169ac96_PlaylistManager.getLoadedPlaylist();
  }

  @Override
  boolean isLoadingOrExpanding()
  {
    return Audioplayer_1591274529_d26169ac96_PlaylistManager.isLoadingOrExpanding(this);
  }

  @Override
  MediaRequest.Callback newFetchCallback(AudioItem item)
  {
    // handleDownloadResult does not use this one; it goes to the MediaRequest that showTrackInfo
    // starts.
    return new TrackLoadListener(this, item);
  }

  @Override
  TrackInfoCallback newTrackInfoCallback(AudioItem item)
  {
    return new TrackInfoListener(this, item);
  }

  @Override
  Runnable newNoTagsRunnable(AudioItem item)
  {
    return new TrackRefreshTask(this, item);
  }

  @Override
  Runnable newFetchFailedRunnable()
  {
    return new TrackInfoErrorTask(this);
  }
}
