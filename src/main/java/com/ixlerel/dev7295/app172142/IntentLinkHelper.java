package com.ixlerel.dev7295.app172142;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Store links: the store is the one the device ships with, told by its manufacturer (Amazon
 * devices have the Amazon Appstore, Huawei devices AppGallery, all others Google Play).
 */
public class IntentLinkHelper {

    public static boolean isAmazonStore() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isAlternativeStore() {
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Turns a Google Play sublink such as "details?id=com.example" into Amazon's "android?p=com.example";
     * empty when the sublink names no package.
     */
    public static String getAmazonMarketKey(String sublink) {
        String id = Uri.parse("http://host/" + sublink).getQueryParameter("id");
        return id == null || id.length() == 0 ? "" : "android?p=" + id;
    }

    /**
     * The AppGallery link for a Google Play sublink; null when the sublink names no package.
     */
    public static String getMarketLink(Context context, String sublink) {
        String id = Uri.parse("http://host/" + sublink).getQueryParameter("id");
        return id == null || id.length() == 0 ? null : "appmarket://details?id=" + id;
    }

    /**
     * Opens the uri, or the fallback uri when no app takes the first one.
     */
    public static void openUri(Context context, String uri, String fallbackUri) {
        try {
            startView(context, uri);
        } catch (ActivityNotFoundException e) {
            try {
                startView(context, fallbackUri);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static void startView(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
