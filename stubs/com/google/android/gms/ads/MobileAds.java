// Stand-in for the ad SDK's MobileAds (stubs/): no ad network is reachable here, so this does nothing.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * The applicationId is ignored here, while the SDK uses it to identify the app.
 */
public class MobileAds {

    public static void initialize(Context context, String applicationId) {
    }
}
