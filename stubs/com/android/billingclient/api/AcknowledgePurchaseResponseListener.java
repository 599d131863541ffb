// Stand-in for the Google Play Billing Library (not served by Maven Central): acknowledge callback.
// Written for this project; see README.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {

    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
