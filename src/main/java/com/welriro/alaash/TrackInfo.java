package com.welriro.alaash;

/**
 * The tags read from a track's file. A tag the file does not hold is null.
 */
final class TrackInfo
{
  final String title;
  final String artist;
  final String album;
  final String genre;
  final String year;

  TrackInfo(String title, String artist, String album, String genre, String year)
  {
    this.title = title;
    this.artist = artist;
    this.album = album;
    this.genre = genre;
    this.year = year;
  }
}
