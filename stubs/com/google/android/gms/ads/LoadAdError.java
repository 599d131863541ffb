// Stand-in for the Google Mobile Ads SDK (not served by Maven Central): a load error (never
// produced here, loads always succeed). Written for this project; see README.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
