package com.ixlerel.dev7295.app172142;

/**
 * Same fill as a null result in the TrackInfoCallback, but pendingTrackInfoItem is cleared before
 * the info fields are set.
 */
final class Audioplayer_1582442197_4b37e3c743_UntaggedTrackInfoRunnable implements Runnable {

	final Audioplayer_1582442528_2e8e340b90 owner;
	final AudioItem item;


	Audioplayer_1582442197_4b37e3c743_UntaggedTrackInfoRunnable(
		final Audioplayer_1582442528_2e8e340b90 outer, final AudioItem item) {
		this.owner = outer;
		this.item = item;
	}

	@Override
	public final void run() {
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

}
