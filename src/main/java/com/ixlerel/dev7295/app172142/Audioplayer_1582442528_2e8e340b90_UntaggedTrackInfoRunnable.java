/*
 * Opens track info dialog 2 for an item without tags, from the item's own title and description.
 * Artist, album, year and the stream field are blanked, so no values from an earlier item remain.
 */
package com.ixlerel.dev7295.app172142;

/**
 * Same result as the TrackInfoCallback with no track info. Unlike there, pendingTrackInfoItem is
 * cleared before the fields are filled.
 */
final class Audioplayer_1582442528_2e8e340b90_UntaggedTrackInfoRunnable
    implements Runnable
{

    final Audioplayer_1582442528_2e8e340b90 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        // The lookup task and the pending item are both cleared before the dialog opens, so
        // neither still points at this finished lookup.
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audioplayer_1582442528_2e8e340b90_UntaggedTrackInfoRunnable(Audioplayer_1582442528_2e8e340b90 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }
}
