package com.welriro.alaash;

/**
 * Told by the playlist managers of each playlist they load or expand, and keeps the last one. Nothing
 * in the app plays audio yet, so it only holds the playlist.
 */
final class AudioService
{
  static volatile Playlist playlist;

  private AudioService()
  {
  }

  static void onPlaylistLoaded(Playlist loaded)
  {
    playlist = loaded;
  }

  static void onPlaylistExpanded(Playlist expanded)
  {
    playlist = expanded;
  }
}
