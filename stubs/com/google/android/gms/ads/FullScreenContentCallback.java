// Stand-in for the Google Mobile Ads SDK (not served by Maven Central): full-screen ad callbacks,
// no-op by default. Written for this project; see README.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
