package com.welriro.alaash;

/**
 * One track of a playlist: its title, where it is fetched from, its description and its type.
 */
final class AudioItem
{
  final String title;
  final String url;
  final String description;
  final String type;

  AudioItem(String title, String url, String description, String type)
  {
    this.title = title;
    this.url = url;
    this.description = description;
    this.type = type;
  }
}
