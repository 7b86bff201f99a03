package com.ixlerel.dev7295.app172142;

final class AudioplayerActivity$17 implements InfoTask.Callback
{
    
    final Audioplayer_1582442528_2e8e340b90 this$0;
    
    AudioplayerActivity$17(Audioplayer_1582442528_2e8e340b90 parent, AudioItem item)
    {
        this$0 = parent;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dismisses dialog 3 and fills the track info fields. Dialog 2 is shown only after every
        // field is set.
        this$0.removeDialog(3);
        Audioplayer_1582442528_2e8e340b90.access$5300(this$0);
        this$0.trackInfoTitle = item.title;
        // Null info blanks artist, album and year, so no values from an earlier item remain.
        if(info != null)
        {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audioplayer_1582442528_2e8e340b90.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audioplayer_1582442528_2e8e340b90.access$5500(this$0);
        this$0.showDialog(2);
    }
    
    final AudioItem item;
}
