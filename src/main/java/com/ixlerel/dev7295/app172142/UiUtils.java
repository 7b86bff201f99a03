package com.ixlerel.dev7295.app172142;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colours and resources read from the theme.
 */
public class UiUtils {

    public static int getColorFromAttribute(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /**
     * 0 when the theme does not set the attribute to a resource.
     */
    public static int getResourceIdFromAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * A context with the given theme laid over the context's own.
     */
    public static Context getThemeAttributes(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    public static int getTextColor(Context themed) {
        return getColorFromAttribute(themed, android.R.attr.textColorPrimary);
    }

    public static int getSecondaryTextColor(Context themed, int fallbackColor) {
        TypedArray values = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        try {
            return values.getColor(0, fallbackColor);
        } finally {
            values.recycle();
        }
    }
}
