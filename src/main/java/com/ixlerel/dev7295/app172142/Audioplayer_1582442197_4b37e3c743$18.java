package com.ixlerel.dev7295.app172142;

/**
 * Same fill as a null result in $17, but access$5500 runs before the info fields are set.
 */
final class Audioplayer_1582442197_4b37e3c743$18 implements Runnable {

	final Audioplayer_1582442528_2e8e340b90 owner;
	final AudioItem item;


	Audioplayer_1582442197_4b37e3c743$18(
		final Audioplayer_1582442528_2e8e340b90 outer, final AudioItem item) {
		this.owner = outer;
		this.item = item;
	}

	@Override
	public final void run() {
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

}
