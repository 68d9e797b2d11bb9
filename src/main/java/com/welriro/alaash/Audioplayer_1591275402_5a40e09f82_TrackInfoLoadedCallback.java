/*
 * Copies a track-info result for one AudioItem into the owner's info fields and opens dialog 2,
 * after removing dialog 3 and stopping the request. Artist, album and year come from the result,
 * while title and url come from the item.
 */
package com.welriro.alaash;

final class Audioplayer_1591275402_5a40e09f82_TrackInfoLoadedCallback
  implements TrackInfoCallback
{
  final Audioplayer_1591275402_5a40e09f82 owner;
  final AudioItem audioItem;

  Audioplayer_1591275402_5a40e09f82_TrackInfoLoadedCallback(Audioplayer_1591275402_5a40e09f82 owner, AudioItem audioItem)
  {
    this.owner = owner;
    this.audioItem = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    Audioplayer_1591275402_5a40e09f82.stopTrackInfoRequest(this.owner);
    this.owner.infoTitle = this.audioItem.title;
    // A null result empties artist, album and year, so none of them keeps a value from an earlier
    // lookup.
    if (trackInfo != null)
    {
      this.owner.infoArtist = trackInfo.artist;
      this.owner.infoAlbum = trackInfo.album;
      this.owner.infoYear = trackInfo.year;
    }
    else
    {
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoYear = "";
    }
    this.owner.infoComment = "";
    this.owner.infoUrl = this.audioItem.url;
    Audioplayer_1591275402_5a40e09f82.updateTrackInfo(this.owner);
    this.owner.trackInfoShown = true;
    Audioplayer_1591275402_5a40e09f82.refreshControls(this.owner);
    this.owner.showDialog(2);
  }
}
