// Stand-in for the ad SDK's AdView (stubs/): an empty view that layouts can hold. No ad network
// is here, so loading an ad leaves it empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Unlike the SDK's AdView, this stub has no setAdSize or setAdUnitId, and loadAd ignores its
 * request.
 */
public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
    }
}
