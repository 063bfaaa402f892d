/*
 * Static helpers with no state. The manufacturer checks compare Build.MANUFACTURER
 * case-insensitively, the id helpers strip the details?id= prefix through appId, and openLink
 * starts an ACTION_VIEW activity. Every helper answers "" rather than null for a link that is not
 * a details link, so callers can test the result with length.
 */
package com.ixvelin.aghanimachhor1;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Store-specific helpers for {@link Market60519}: tells which store the device uses, turns a
 * {@code details?id=...} link into that store's form and opens it.
 */
public final class StoreLinkLauncher {

    private static final String DETAILS_PREFIX = "details?id=";

    private StoreLinkLauncher() {
    }

    /**
     * @return true when the device is made by Amazon
     */
    public static boolean isAmazonDevice() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * @param details a store sub-link such as {@code details?id=com.example}
     * @return the app id of a {@code details?id=} link, or "" for any other link
     */
    public static String parseAmazonId(String details) {
        return appId(details);
    }

    /**
     * @return true when the device uses the alternate app store (made by HUAWEI)
     */
    public static boolean isAlternateStore() {
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * @param context the calling context
     * @param details a store sub-link such as {@code details?id=com.example}
     * @return the alternate store's link for the app, or "" when the link names no app
     */
    public static String resolveStoreId(Context context, String details) {
        final String id = appId(details);
        return id.length() > 0 ? "appmarket://" + DETAILS_PREFIX + id : "";
    }

    /**
     * Opens uri in a new task, or fallbackUri when no activity handles uri.
     */
    public static void openLink(Context context, String uri, String fallbackUri) {
        try {
            context.startActivity(viewIntent(uri));
        } catch (ActivityNotFoundException e) {
            // The fallback is started without its own catch, so an ActivityNotFoundException for
            // it reaches the caller.
            context.startActivity(viewIntent(fallbackUri));
        }
    }

    private static Intent viewIntent(String uri) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // NEW_TASK lets a context that is not an Activity, such as an application context, start
        // the activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private static String appId(String details) {
        // A null or non-matching link gives ""; for example, details?id=com.example gives
        // com.example.
        return details != null && details.startsWith(DETAILS_PREFIX) ? details.substring(DETAILS_PREFIX.length()) : "";
    }
}
