/*
 * Static helpers that each fire one outside intent: a store details page for this package, a store
 * publisher search, or a mail draft to the given address. All of them go through one shared open
 * method. When no activity handles the intent, a short toast with the caller's text is shown
 * instead of the exception escaping.
 */
package com.bravovan.darktheme.apkextractor;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * The drawer's and the rate dialog's outside links: the store pages and the feedback mail.
 */
public class AppActions {

    public static void rateApp(Context context) {
        open(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())),
                "Couldn't launch the market");
    }

    public static void sendEmail(Context context, String address) {
        open(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address)),
                "Couldn't find a mail app");
    }

    public static void showMoreApps(Context context) {
        open(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example+Publisher")),
                "Couldn't launch the market");
    }

    /**
     * ActivityNotFoundException is the only failure caught here; any other exception from
     * startActivity reaches the caller.
     */
    private static void open(Context context, Intent intent, String failure) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, failure, Toast.LENGTH_SHORT).show();
        }
    }
}
