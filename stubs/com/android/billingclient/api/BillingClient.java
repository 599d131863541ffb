// Stand-in for the Google Play Billing Library (not served by Maven Central): there is no store
// here, so every call answers OK and the user owns nothing. Written for this project; see README.
package com.android.billingclient.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public abstract class BillingClient {

    // This client's record of owned purchases. Nothing here ever adds to it.
    private final List<Purchase> ownedPurchases = new ArrayList<>();

    private BillingClient() {
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener listener) {
        post(() -> listener.onBillingSetupFinished(ok()));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params,
            PurchasesResponseListener listener) {
        List<Purchase> owned = new ArrayList<>(ownedPurchases);
        post(() -> listener.onQueryPurchasesResponse(ok(), owned));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
            AcknowledgePurchaseResponseListener listener) {
        post(() -> listener.onAcknowledgePurchaseResponse(ok()));
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static final class Builder {

        private Builder() {
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        // No purchase flow here, so the listener is never called.
        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient() { };
        }
    }

    public static final class SkuType {

        public static final String INAPP = "inapp";

        private SkuType() {
        }
    }

    public static final class BillingResponseCode {

        public static final int OK = 0;
        public static final int ITEM_ALREADY_OWNED = 7;

        private BillingResponseCode() {
        }
    }
}
