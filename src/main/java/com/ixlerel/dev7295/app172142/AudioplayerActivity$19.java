package com.ixlerel.dev7295.app172142;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable
{

    final Audioplayer_1582442528_2e8e340b90 this$0;

    AudioplayerActivity$19(Audioplayer_1582442528_2e8e340b90 parent)
    {
        this$0 = parent;
    }

    @Override
    public final void run()
    {
        // Dismisses dialog 3 and tells the user that track info is unavailable.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
