// Stand-in for the ad SDK's InterstitialAd (stubs/): no ad network is here, so an ad is never
// loaded (isLoaded() answers false) and show() does nothing.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * The context and ad unit ID are ignored here. The SDK requires an ad unit ID to be set before
 * loadAd, a check this stub never makes.
 */
public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
    }

    public void loadAd(AdRequest adRequest) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
