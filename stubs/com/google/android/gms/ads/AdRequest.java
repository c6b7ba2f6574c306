// Stand-in for the ad SDK's AdRequest (stubs/): an empty request; build() and a() are the two
// names the app calls the builder's build step by.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }

        public AdRequest a() {
            return build();
        }
    }
}
