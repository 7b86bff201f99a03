package com.ixlerel.dev7295.app172142;

/**
 * Fills the owner's track-info fields from the expand result, then shows dialog 2 after removing
 * dialog 3.
 */
final class Audioplayer_1582442197_4b37e3c743$17 implements ExpandCallback {

	final Audioplayer_1582442197_4b37e3c743 owner;
	final AudioItem item;

	Audioplayer_1582442197_4b37e3c743$17(
		final Audioplayer_1582442197_4b37e3c743 outer, final AudioItem item) {
		this.owner = outer;
		this.item = item;
	}

	@Override
	public final void onResult(final ExpandResult result) {
		this.owner.removeDialog(3);
		Audioplayer_1582442197_4b37e3c743.access$5300(this.owner);
		this.owner.infoTitle = this.item.title;
		// A null result blanks artist, album and genre. The comment is cleared either way.
		if (result != null) {
			this.owner.infoArtist = result.artist;
			this.owner.infoAlbum = result.album;
			this.owner.infoGenre = result.genre;
		} else {
			this.owner.infoArtist = "";
			this.owner.infoAlbum = "";
			this.owner.infoGenre = "";
		}
		this.owner.infoComment = "";
		this.owner.infoLocation = this.item.location;
		Audioplayer_1582442197_4b37e3c743.access$5100(this.owner);
		this.owner.infoRequested = true;
		Audioplayer_1582442197_4b37e3c743.access$5500(this.owner);
		this.owner.showDialog(2);
	}

}
