/*
 * Hands a finished track-info lookup to the owner screen: it stores the item's title and
 * description with the read tags in the screen's fields, then opens dialog 2.
 */
package com.ixlerel.dev7295.app172142;

final class Audioplayer_1582442528_2e8e340b90_TrackInfoCallback implements InfoTask.Callback
{

    final Audioplayer_1582442528_2e8e340b90 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // When the file could not be read, artist, album and year become empty strings rather than
        // null.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The new info always starts scrolled to the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackInfoItem = null;
        owner.showDialog(2);
    }

    Audioplayer_1582442528_2e8e340b90_TrackInfoCallback(Audioplayer_1582442528_2e8e340b90 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }
}
