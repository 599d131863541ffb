// Stand-in for the Google Play Billing Library (not served by Maven Central): purchase update
// callback. Written for this project; see README.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
