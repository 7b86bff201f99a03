package com.ixlerel.dev7295.app172142;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The app's screens: the screen sets its content in the setContentView() hook, gets the action bar
 * as its toolbar with up navigation to its parent screen, and hears when the toolbar's colours
 * are ready and when ads may load.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Ads wait until the screen has been shown for this long.
     */
    private static final long AD_LOAD_DELAY_MILLIS = 1000L;

    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether a screen can go up to a parent screen.
     */
    public static class NavigationHelper {

        /**
         * True when the screen names a parent screen other than itself.
         */
        public boolean isParentReachable(Activity activity, String style) {
            if (activity instanceof AndromoActivity) {
                for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    if (!name.equals(activity.getClass().getName())) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                toolbar.hide();
            }
        }
    }

    /**
     * The toolbar's colours are the theme's: its background is colorPrimary, and the screen takes
     * its text colours from the toolbar theme (-1).
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(UiUtils.getColorFromAttribute(this, R.attr.colorPrimary), -1);
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * The screens finish their options menu here; the base adds no items of its own.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean b) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up goes back to the first parent screen that is not this one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            for (String name : getParentClassNamesArray()) {
                if (!name.equals(getClass().getName())) {
                    startActivity(new Intent().setClassName(this, name).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    finish();
                    return true;
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected abstract void setContentView();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract void onToolbarSwatchReady(int bgColor, int titleColor);
}
