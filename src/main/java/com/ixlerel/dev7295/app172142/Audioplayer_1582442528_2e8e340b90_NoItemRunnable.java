/*
 * Removes the owner activity's dialog 3 and shows a long toast saying track info could not be
 * fetched; since a toast needs a thread with a Looper, this runs on the UI thread.
 */
package com.ixlerel.dev7295.app172142;

import android.widget.Toast;

final class Audioplayer_1582442528_2e8e340b90_NoItemRunnable
    implements Runnable
{
    final Audioplayer_1582442528_2e8e340b90 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_1582442528_2e8e340b90_NoItemRunnable(Audioplayer_1582442528_2e8e340b90 activity)
    {
        owner = activity;
    }
}
