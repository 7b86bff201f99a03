/*
 * Forwards download callbacks to the owner: a result shows the item's track info, and error
 * statuses record the stream URL as the owner's last error.
 */
package com.ixlerel.dev7295.app172142;

final class Audioplayer_1582442197_4b37e3c743_StreamStatusCallback implements DownloadResultHandler.Callback {

	final Audioplayer_1582442528_2e8e340b90 owner;
	final AudioItem item;

	Audioplayer_1582442197_4b37e3c743_StreamStatusCallback(
		final Audioplayer_1582442528_2e8e340b90 outer, final AudioItem item) {
		this.owner = outer;
		this.item = item;
	}

	/**
	 * Passes the item captured at construction, so the info shown matches this request.
	 */
	@Override
	public final void onResult(final DownloadResult result) {
		this.owner.showTrackInfo(this.item, result);
	}

	@Override
	public final void onStatus(final String streamUrl, final int status) {
		// Only status codes -1 and -3 update owner.lastErrorHtml; all other codes are ignored.
		switch (status) {
		case -1:
		case -3:
			this.owner.lastErrorHtml = streamUrl;
			break;
		}
	}

}
