package com.welriro.alaash;

/**
 * Takes the tags read from a track; null when none could be read.
 */
interface TrackInfoCallback
{
  void onTrackInfo(TrackInfo info);
}
