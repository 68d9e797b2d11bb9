package com.welriro.alaash;

final class Audioplayer_1591274986_ea326c5897_TrackInfoFallbackRunnable implements Runnable {
    final Audioplayer_1591274986_ea326c5897 owner;
    final AudioItem item;

    Audioplayer_1591274986_ea326c5897_TrackInfoFallbackRunnable(Audioplayer_1591274986_ea326c5897 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // Same field values as the null-info path of the track-info callback. Here refreshControls
        // runs before the fields are set, not after showTrackDialog.
        owner.removeDialog(3);
        Audioplayer_1591274986_ea326c5897.stopTrackInfoRequest(owner);
        Audioplayer_1591274986_ea326c5897.refreshControls(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackUrl = item.url;
        Audioplayer_1591274986_ea326c5897.updateTrackInfo(owner);
        owner.showTrackDialog = true;
        owner.showDialog(2);
    }
}
