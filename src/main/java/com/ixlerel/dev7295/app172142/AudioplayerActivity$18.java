package com.ixlerel.dev7295.app172142;

final class AudioplayerActivity$18 implements Runnable
{
    
    final Audioplayer_1582442528_2e8e340b90 this$0;
    
    /**
     * Fallback with only title and description. Unlike the callback, access$5500 runs here before
     * the fields are set.
     */
    AudioplayerActivity$18(Audioplayer_1582442528_2e8e340b90 parent, AudioItem item)
    {
        this$0 = parent;
        this.item = item;
    }


    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_1582442528_2e8e340b90.access$5300(this$0);
        Audioplayer_1582442528_2e8e340b90.access$5500(this$0);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audioplayer_1582442528_2e8e340b90.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
    
    final AudioItem item;
}
