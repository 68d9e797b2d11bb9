/*
 * Shows track info built from the playlist item alone. It closes dialog 3, stops the request, sets
 * the item's title and url with empty tag fields, then shows dialog 2.
 */
package com.welriro.alaash;

final class Audioplayer_1591274792_005e82518b_TrackInfoFallbackRunnable
  implements Runnable
{
  final Audioplayer_1591274792_005e82518b outer;
  final AudioItem item;

  Audioplayer_1591274792_005e82518b_TrackInfoFallbackRunnable(Audioplayer_1591274792_005e82518b activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Audioplayer_1591274792_005e82518b.stopTrackInfoRequest(this.outer);
    // The controls refresh here before the fields change; the loaded callback refreshes after
    // setting them.
    Audioplayer_1591274792_005e82518b.refreshControls(this.outer);
    this.outer.trackTitle = this.item.title;
    this.outer.trackArtist = "";
    this.outer.trackAlbum = "";
    this.outer.trackGenre = "";
    this.outer.trackExtra = "";
    this.outer.trackUrl = this.item.url;
    Audioplayer_1591274792_005e82518b.updateTrackInfo(this.outer);
    this.outer.infoLoaded = true;
    this.outer.showDialog(2);
  }
}
