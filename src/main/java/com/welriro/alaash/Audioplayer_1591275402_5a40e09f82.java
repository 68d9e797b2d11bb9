/*
 * Player screen for Audioplayer_1591275402_5a40e09f82_PlaylistManager, whose playlist calls go to
 * setLoadedPlaylist and getLoadedPlaylist. Its track-info classes fill the inherited infoTitle,
 * infoArtist, infoAlbum and infoComment plus this class's infoYear and infoUrl, then call
 * updateTrackInfo. downloadError is written only by the fetch callback, for status codes -3 and
 * -1.
 */
package com.welriro.alaash;

import android.app.Service;
import android.content.Intent;

/**
 * Audio player screen whose playlist Audioplayer_1591275402_5a40e09f82_PlaylistManager keeps.
 */
public class Audioplayer_1591275402_5a40e09f82 extends AudioplayerActivity
{
  // Set by this screen's track-info callbacks
  String downloadError, infoYear, infoUrl;

  @Override
  Class<? extends Service> playlistManager()
  {
    return Audioplayer_1591275402_5a40e09f82_PlaylistManager.class;
  }

  @Override
  Intent createLoadIntent(String filename)
  {
    return Audioplayer_1591275402_5a40e09f82_PlaylistManager.createLoadIntent(this, filename);
  }

  @Override
  String getActionPrefix()
  {
    return Audioplayer_1591275402_5a40e09f82_PlaylistManager.getActionPrefix();
  }

  @Override
  void setCurrentPlaylist(Playlist playlist)
  {
    Audioplayer_1591275402_5a40e09f82_PlaylistManager.setLoadedPlaylist(playlist);
  }

  @Override
  Playlist getCurrentPlaylist()
  {
    return Audioplayer_1591275402_5a40e09f82_PlaylistManager.getLoadedPlaylist();
  }

  @Override
  boolean isLoadingOrExpanding()
  {
    return Audioplayer_1591275402_5a40e09f82_PlaylistManager.isLoadingOrExpanding(this);
  }

  @Override
  MediaRequest.Callback newFetchCallback(AudioItem item)
  {
    return new Audioplayer_1591275402_5a40e09f82_TrackFetchCallback(this, item);
  }

  @Override
  TrackInfoCallback newTrackInfoCallback(AudioItem item)
  {
    return new Audioplayer_1591275402_5a40e09f82_TrackInfoLoadedCallback(this, item);
  }

  /**
   * The returned runnable blanks artist, album, year and comment, but still takes the title and
   * url from the item.
   */
  @Override
  Runnable newNoTagsRunnable(AudioItem item)
  {
    return new Audioplayer_1591275402_5a40e09f82_TrackInfoFallbackRunnable(this, item);
  }

  @Override
  Runnable newFetchFailedRunnable()
  {
    return new Audioplayer_1591275402_5a40e09f82_TrackInfoErrorRunnable(this);
  }

  /**
   * Unlike the 3a47536373 and 6581c8e867 screens, this one passes genre as null and puts the year
   * in the fifth slot, so a year of "2001" reaches putTrackInfo in that position.
   */
  static void updateTrackInfo(Audioplayer_1591275402_5a40e09f82 screen)
  {
    screen.putTrackInfo(screen.infoTitle, screen.infoArtist, screen.infoAlbum, null, screen.infoYear,
        screen.infoComment, null, screen.infoUrl);
  }
}
