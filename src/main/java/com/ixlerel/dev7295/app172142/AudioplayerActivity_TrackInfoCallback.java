/*
 * Takes a track-info lookup's result, fills the owner screen's track-info fields from it and from
 * the looked-up item, then opens dialog 2.
 */
package com.ixlerel.dev7295.app172142;

final class AudioplayerActivity_TrackInfoCallback implements InfoTask.Callback
{
    
    final Audioplayer_1582442528_2e8e340b90 owner;
    
    AudioplayerActivity_TrackInfoCallback(Audioplayer_1582442528_2e8e340b90 parent, AudioItem item)
    {
        owner = parent;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        owner.removeDialog(3);
        // Drops the finished task so the screen no longer holds it to cancel.
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // Null info still opens the dialog, with artist, album and year empty.
        if(info != null)
        {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackInfoItem = null;
        owner.showDialog(2);
    }
    
    final AudioItem item;
}
