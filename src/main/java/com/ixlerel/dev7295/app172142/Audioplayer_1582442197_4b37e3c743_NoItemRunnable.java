/*
 * Holds the activity so that a failed track info lookup can be reported later, when run; the user
 * gets a message instead of a dialog.
 */
package com.ixlerel.dev7295.app172142;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast.
 */
final class Audioplayer_1582442197_4b37e3c743_NoItemRunnable implements Runnable {

	final Audioplayer_1582442528_2e8e340b90 owner;


	Audioplayer_1582442197_4b37e3c743_NoItemRunnable(
		final Audioplayer_1582442528_2e8e340b90 outer) {
		this.owner = outer;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
