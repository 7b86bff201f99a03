package com.ixlerel.dev7295.app172142;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad service, which is not rebuilt here: no ad is ever loaded, so the
 * screens' ad container stays hidden.
 */
public class AdManager {

    public static void loadAdInto(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }
}
