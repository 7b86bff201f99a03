package com.ixlerel.dev7295.app172142;

/**
 * Fills the owner's track-info fields from the track info, then shows dialog 2 after removing
 * dialog 3.
 */
final class Audioplayer_1582442197_4b37e3c743_TrackInfoCallback implements InfoTask.Callback {

	final Audioplayer_1582442528_2e8e340b90 owner;
	final AudioItem item;

	Audioplayer_1582442197_4b37e3c743_TrackInfoCallback(
		final Audioplayer_1582442528_2e8e340b90 outer, final AudioItem item) {
		this.owner = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo result) {
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		this.owner.trackInfoTitle = this.item.title;
		// A null result blanks artist, album and year. The stream status is cleared either way.
		if (result != null) {
			this.owner.trackInfoArtist = result.artist;
			this.owner.trackInfoAlbum = result.album;
			this.owner.trackInfoYear = result.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.pendingTrackInfoItem = null;
		this.owner.showDialog(2);
	}

}
