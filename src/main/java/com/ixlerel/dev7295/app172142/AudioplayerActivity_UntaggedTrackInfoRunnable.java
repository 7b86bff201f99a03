/*
 * Builds track info dialog 2 from the item alone, for an item whose tags were not read: title and
 * description come from the item, while artist, album, year and the stream field are blanked.
 * Every field is set before showDialog(2), so the dialog opens on this item's values, scrolled to
 * the top.
 */
package com.ixlerel.dev7295.app172142;

final class AudioplayerActivity_UntaggedTrackInfoRunnable implements Runnable
{
    
    final Audioplayer_1582442528_2e8e340b90 owner;
    
    /**
     * Fallback with only title and description. Unlike the callback, pendingTrackInfoItem is
     * cleared here before the fields are set.
     */
    AudioplayerActivity_UntaggedTrackInfoRunnable(Audioplayer_1582442528_2e8e340b90 parent, AudioItem item)
    {
        owner = parent;
        this.item = item;
    }


    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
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
    
    final AudioItem item;
}
