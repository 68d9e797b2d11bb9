/*
 * Fallback used without track info: it removes dialog 3, stops the request and refreshes controls.
 * It then sets infoTitle and infoUrl from the item, empties artist, album, year and comment,
 * updates the track info, and opens dialog 2 with trackInfoShown set.
 */
package com.welriro.alaash;

final class Audioplayer_1591275402_5a40e09f82_TrackInfoFallbackRunnable
  implements Runnable
{
  final Audioplayer_1591275402_5a40e09f82 owner;
  final AudioItem audioItem;

  Audioplayer_1591275402_5a40e09f82_TrackInfoFallbackRunnable(Audioplayer_1591275402_5a40e09f82 owner, AudioItem audioItem)
  {
    this.owner = owner;
    this.audioItem = audioItem;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Audioplayer_1591275402_5a40e09f82.stopTrackInfoRequest(this.owner);
    Audioplayer_1591275402_5a40e09f82.refreshControls(this.owner);
    this.owner.infoTitle = this.audioItem.title;
    this.owner.infoArtist = "";
    this.owner.infoAlbum = "";
    this.owner.infoYear = "";
    this.owner.infoComment = "";
    this.owner.infoUrl = this.audioItem.url;
    Audioplayer_1591275402_5a40e09f82.updateTrackInfo(this.owner);
    this.owner.trackInfoShown = true;
    this.owner.showDialog(2);
  }
}
