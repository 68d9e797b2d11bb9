/*
 * Takes read track info for the Audioplayer_1591274792_005e82518b screen. It closes dialog 3,
 * stops the request, copies the item's title and url and the info's artist, album and genre into
 * the screen's fields, and shows dialog 2.
 */
package com.welriro.alaash;

final class Audioplayer_1591274792_005e82518b_TrackInfoLoadedCallback
  implements TrackInfoCallback
{
  final Audioplayer_1591274792_005e82518b outer;
  final AudioItem item;

  Audioplayer_1591274792_005e82518b_TrackInfoLoadedCallback(Audioplayer_1591274792_005e82518b activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.outer.removeDialog(3);
    Audioplayer_1591274792_005e82518b.stopTrackInfoRequest(this.outer);
    this.outer.trackTitle = this.item.title;
    if (trackInfo != null)
    {
      this.outer.trackArtist = trackInfo.artist;
      this.outer.trackAlbum = trackInfo.album;
      this.outer.trackGenre = trackInfo.genre;
    }
    else
    {
      // With null info, the tag fields become empty strings, the same values the fallback runnable
      // sets.
      this.outer.trackArtist = "";
      this.outer.trackAlbum = "";
      this.outer.trackGenre = "";
    }
    // No info field feeds trackExtra, so it is emptied on every call.
    this.outer.trackExtra = "";
    this.outer.trackUrl = this.item.url;
    Audioplayer_1591274792_005e82518b.updateTrackInfo(this.outer);
    this.outer.infoLoaded = true;
    Audioplayer_1591274792_005e82518b.refreshControls(this.outer);
    this.outer.showDialog(2);
  }
}
