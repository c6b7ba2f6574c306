// Stand-in for the ad SDK's AdListener (stubs/): the callbacks the app overrides. The stand-in
// never loads an ad, so none of them is ever called.
package com.google.android.gms.ads;

/**
 * Only two callbacks exist here, while the SDK class also declares others such as
 * onAdFailedToLoad.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
