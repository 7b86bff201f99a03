/*
 * Posted as a Runnable, it closes the owner screen's dialog 3 and shows a long toast saying the
 * track's information could not be got.
 */
package com.ixlerel.dev7295.app172142;

import android.widget.Toast;

final class AudioplayerActivity_NoItemRunnable implements Runnable
{

    final Audioplayer_1582442528_2e8e340b90 owner;

    AudioplayerActivity_NoItemRunnable(Audioplayer_1582442528_2e8e340b90 parent)
    {
        owner = parent;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
