// Stand-in for the Google User Messaging Platform SDK (not served by Maven Central): a consent
// form. Written for this project; see README.
package com.google.android.ump;

import android.app.Activity;

public interface ConsentForm {

    void show(Activity activity, OnConsentFormDismissedListener listener);

    interface OnConsentFormDismissedListener {

        void onConsentFormDismissed(FormError formError);
    }
}
