// Stand-in for the Google Play Billing Library (not served by Maven Central): purchase query
// callback. Written for this project; see README.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {

    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
