package com.ixlerel.dev7295.app172142;

/**
 * Same result as the $17 listener with no track info. Unlike there, access$5500 runs before the
 * fields are filled.
 */
final class Audioplayer_1582442528_2e8e340b90$18
    implements Runnable
{

    final Audioplayer_1582442528_2e8e340b90 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audioplayer_1582442528_2e8e340b90.access$5300(owner);
        Audioplayer_1582442528_2e8e340b90.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audioplayer_1582442528_2e8e340b90.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audioplayer_1582442528_2e8e340b90$18(Audioplayer_1582442528_2e8e340b90 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }
}
