package com.ixlerel.dev7295.app172142;

import android.content.Context;

/**
 * The app's name.
 */
public class AppInfo {

    /**
     * The resource of the app's label, 0 when the label is no resource.
     */
    public static int getNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getName(Context context, int resId) {
        return resId > 0 ? context.getString(resId) : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
