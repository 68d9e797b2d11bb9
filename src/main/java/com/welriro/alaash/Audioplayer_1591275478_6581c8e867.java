/*
 * Player screen bound to Audioplayer_1591275478_6581c8e867_PlaylistManager, with playlist calls
 * routed to setLoadedPlaylist and getLoadedPlaylist. Each factory call builds a new fetch or
 * track-info object tied to this screen and, where one is given, its AudioItem. updateTrackInfo
 * passes the track* fields on to putTrackInfo, while the fetch callback changes statusMessage only
 * on status codes -3 and -1.
 */
package com.welriro.alaash;

import android.app.Service;
import android.content.Intent;

/**
 * Audio player screen whose playlist Audioplayer_1591275478_6581c8e867_PlaylistManager keeps.
 */
public class Audioplayer_1591275478_6581c8e867 extends AudioplayerActivity
{
  // Set by this screen's track-info callbacks
  String statusMessage, trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackUrl;
  boolean showingTrackInfo;

  @Override
  Class<? extends Service> playlistManager()
  {
    return Audioplayer_1591275478_6581c8e867_PlaylistManager.class;
  }

  @Override
  Intent createLoadIntent(String filename)
  {
    return Audioplayer_1591275478_6581c8e867_PlaylistManager.createLoadIntent(this, filename);
  }

  @Override
  String getActionPrefix()
  {
    return Audioplayer_1591275478_6581c8e867_PlaylistManager.getActionPrefix();
  }

  @Override
  void setCurrentPlaylist(Playlist playlist)
  {
    Audioplayer_1591275478_6581c8e867_PlaylistManager.setLoadedPlaylist(playlist);
  }

  @Override
  Playlist getCurrentPlaylist()
  {
    return Audioplayer_1591275478_6581c8e867_PlaylistManager.getLoadedPlaylist();
  }

  @Override
  boolean isLoadingOrExpanding()
  {
    return Audioplayer_1591275478_6581c8e867_PlaylistManager.isLoadingOrExpanding(this);
  }

  /**
   * A new callback per call, so each download result is handed back together with the AudioItem
   * the request was made for.
   */
  @Override
  MediaRequest.Callback newFetchCallback(AudioItem item)
  {
    return new Audioplayer_1591275478_6581c8e867_TrackFetchCallback(this, item);
  }

  @Override
  TrackInfoCallback newTrackInfoCallback(AudioItem item)
  {
    return new Audioplayer_1591275478_6581c8e867_TrackInfoLoadedCallback(this, item);
  }

  @Override
  Runnable newNoTagsRunnable(AudioItem item)
  {
    return new Audioplayer_1591275478_6581c8e867_TrackInfoFallbackRunnable(this, item);
  }

  @Override
  Runnable newFetchFailedRunnable()
  {
    return new Audioplayer_1591275478_6581c8e867_TrackInfoErrorRunnable(this);
  }

  /**
   * Genre fills the fourth slot, and the fifth and seventh stay null. For title T, url u and empty
   * other fields, the call is putTrackInfo(T, "", "", "", null, "", null, u).
   */
  static void updateTrackInfo(Audioplayer_1591275478_6581c8e867 screen)
  {
    screen.putTrackInfo(screen.trackTitle, screen.trackArtist, screen.trackAlbum, screen.trackGenre,
        null, screen.trackComment, null, screen.trackUrl);
  }
}
