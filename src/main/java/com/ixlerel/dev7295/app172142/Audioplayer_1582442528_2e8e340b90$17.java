package com.ixlerel.dev7295.app172142;

/**
 * Fills the track info fields from item and trackInfo, then shows dialog 2 after removing dialog
 * 3.
 */
final class Audioplayer_1582442528_2e8e340b90$17 implements InfoTask.Callback
{

    final Audioplayer_1582442528_2e8e340b90 this$0;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this$0.removeDialog(3);
        Audioplayer_1582442528_2e8e340b90.access$5300(this$0);
        this$0.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year instead of keeping the previous track's
        // values.
        if (trackInfo != null)
        {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared on this path.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audioplayer_1582442528_2e8e340b90.access$5100(this$0);
        // Set before showDialog(2).
        this$0.showingTrackInfo = true;
        Audioplayer_1582442528_2e8e340b90.access$5500(this$0);
        this$0.showDialog(2);
    }

    Audioplayer_1582442528_2e8e340b90$17(Audioplayer_1582442528_2e8e340b90 activity, AudioItem audioItem)
    {
        this$0 = activity;
        item = audioItem;
    }
}
