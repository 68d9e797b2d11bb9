/*
 * Player screen that pairs Audioplayer_1591275346_3a47536373_PlaylistManager with its own
 * track-info classes. The factory methods give each request a fresh object bound to this screen
 * and its AudioItem. Those objects fill the dialog* fields and then call updateTrackInfo, which
 * hands the fields to putTrackInfo. fetchErrorMessage is written only by the fetch callback, for
 * status codes -3 and -1.
 */
package com.welriro.alaash;

import android.app.Service;
import android.content.Intent;

/**
 * Audio player screen whose playlist Audioplayer_1591275346_3a47536373_PlaylistManager keeps.
 */
public class Audioplayer_1591275346_3a47536373 extends AudioplayerActivity
{
  // Set by this screen's track-info callbacks
  String fetchErrorMessage, dialogTitle, dialogArtist, dialogAlbum, dialogGenre, dialogComment, dialogLocation;

  @Override
  Class<? extends Service> playlistManager()
  {
    return Audioplayer_1591275346_3a47536373_PlaylistManager.class;
  }

  @Override
  Intent createLoadIntent(String filename)
  {
    return Audioplayer_1591275346_3a47536373_PlaylistManager.createLoadIntent(this, filename);
  }

  @Override
  String getActionPrefix()
  {
    return Audioplayer_1591275346_3a47536373_PlaylistManager.getActionPrefix();
  }

  @Override
  void setCurrentPlaylist(Playlist playlist)
  {
    Audioplayer_1591275346_3a47536373_PlaylistManager.setCurrentPlaylist(playlist);
  }

  @Override
  Playlist getCurrentPlaylist()
  {
    return Audioplayer_1591275346_3a47536373_PlaylistManager.getCurrentPlaylist();
  }

  @Override
  boolean isLoadingOrExpanding()
  {
    return Audioplayer_1591275346_3a47536373_PlaylistManager.isLoadingOrExpanding(this);
  }

  /**
   * Each call returns a new object, so every request keeps its own AudioItem and results are
   * paired with the item they were fetched for.
   */
  @Override
  MediaRequest.Callback newFetchCallback(AudioItem item)
  {
    return new Audioplayer_1591275346_3a47536373_TrackFetchCallback(this, item);
  }

  @Override
  TrackInfoCallback newTrackInfoCallback(AudioItem item)
  {
    return new Audioplayer_1591275346_3a47536373_TrackInfoLoadedCallback(this, item);
  }

  @Override
  Runnable newNoTagsRunnable(AudioItem item)
  {
    return new Audioplayer_1591275346_3a47536373_TrackInfoFallbackRunnable(this, item);
  }

  @Override
  Runnable newFetchFailedRunnable()
  {
    return new Audioplayer_1591275346_3a47536373_TrackInfoErrorRunnable(this);
  }

  /**
   * Slots five and seven are always null here. The fallback for an item titled A with url u yields
   * putTrackInfo(A, "", "", "", null, "", null, u).
   */
  static void updateTrackInfo(Audioplayer_1591275346_3a47536373 screen)
  {
    screen.putTrackInfo(screen.dialogTitle, screen.dialogArtist, screen.dialogAlbum, screen.dialogGenre,
        null, screen.dialogComment, null, screen.dialogLocation);
  }
}
