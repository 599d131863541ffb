// Stand-in for the Google Mobile Ads SDK (not served by Maven Central): ad event callbacks, no-op
// by default. Written for this project; see README.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
