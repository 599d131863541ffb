// Stand-in for the Google Play Billing Library (not served by Maven Central): connection callbacks.
// Written for this project; see README.
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
