/*
 * Sets up two stored flags that the ad code reads, plus a few static helpers around the default
 * shared preferences. Class loading first loads a native library. onCreate then stores the
 * instance and sets up preferences. It copies seven ad unit fields into eu_consent_Helper from a
 * native string and stores an installer flag under GOOGLE_PLAY_STORE_USER_ONLY. Finally it starts
 * a billing connection whose purchase query writes REMOVE_ADS. Purchase updates and
 * acknowledgements write REMOVE_ADS too. Reads made through getInstance throw until init has set
 * the preferences.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Registered as the billing client's purchases listener, so results from purchase flows on
 * mBillingClient arrive in onPurchasesUpdated.
 */
public class ACApplication extends MultiDexApplication implements PurchasesUpdatedListener {

    static {
        // Runs when the class loads, before onCreate, so the native StringADMobCode can be called
        // from onCreate.
        System.loadLibrary("native-lib");
    }

    /**
     * Set in onCreate and returned by getInstance; it is null before onCreate runs.
     */
    private static ACApplication fire_base_app;
    private static BillingClient mBillingClient;
    /**
     * Backing store for every read and save helper; it is null until init runs.
     */
    private static SharedPreferences mSharedPreferences;
    /**
     * Installer package names accepted by isInstalledVia, compared ignoring case.
     */
    private static String google_play_store_package = "com.android.vending";
    private static String samsung_store_package = "com.sec.android.app.samsungapps";
    private static String amazon_store_package = "com.amazon.venezia";
    private static String xiomi_store_package = "com.xiaomi.market";
    private static String oppo_store_package = "com.oppo.market";
    private static String vivo_store_package = "com.vivo.appstore";

    /**
     * Each holds only the last value read by IsAdPurchased or IsGooglePlayUser; every call reads
     * preferences again.
     */
    private static boolean is_ad_purchased = false;
    private static boolean is_google_user = false;

    public static void init(Context context) {
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns defValue when the key was never saved. There is no validateInitialization here, so
     * init must already have run.
     */
    public static boolean getBoolean(String key, boolean defValue) {

        if (isKeyExists(key)){
            return mSharedPreferences.getBoolean(key, defValue);
        }else{
            return defValue;
        }

    }

    public static boolean isKeyExists(String key) {

        return mSharedPreferences.contains(key);
    }

    /**
     * Guard used by getInstance: it throws a RuntimeException if init has not yet set
     * mSharedPreferences.
     */
    private static void validateInitialization() {

        if (mSharedPreferences == null)
            throw new RuntimeException("FastSave Library must be initialized inside your application class by calling FastSave.init(getApplicationContext)");
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Set before any getInstance call below, so those calls return this instance.
        fire_base_app = this;

        //Initialize FastSave Library
        init(getApplicationContext());

        // On API 24+ a static StrictMode method is looked up by name and invoked with a null
        // receiver. Any reflection failure is printed and startup continues.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        init(getApplicationContext());

        // The native string is split on "::", and fields 0 to 6 become the publisher, app, banner,
        // rectangle, interstitial, native and open-ad IDs in that order. A string with fewer than
        // seven fields throws ArrayIndexOutOfBoundsException here, outside any try.
        String[] ad_array = StringADMobCode().split("::");
        eu_consent_Helper.ad_mob_pub_id = ad_array[0];
        eu_consent_Helper.ad_mob_app_id = ad_array[1];
        eu_consent_Helper.ad_mob_banner_ad_id = ad_array[2];
        eu_consent_Helper.ad_mob_banner_rectangle_ad_id = ad_array[3];
        eu_consent_Helper.ad_mob_interstitial_ad_id = ad_array[4];
        eu_consent_Helper.ad_mob_native_ad_id = ad_array[5];
        eu_consent_Helper.ad_mob_open_ads_ad_id = ad_array[6];

        try {

            // This local shadows the static is_google_user; only IsGooglePlayUser assigns the
            // static field.
            boolean is_google_user = isInstalledViaGooglePlay(getApplicationContext());
            getInstance().saveBoolean("GOOGLE_PLAY_STORE_USER_ONLY", is_google_user);

        } catch (Exception e) {
            e.printStackTrace();

            // If the installer check throws, the flag is stored as true, so AdNetworkClass still
            // treats the install as eligible for ads.
            getInstance().saveBoolean("GOOGLE_PLAY_STORE_USER_ONLY", true);
        }


        //Check Ad Purchased or Not ?
        CheckInAppPurchase();

    }

    /**
     * Written with apply: later reads see the value at once, while the disk write completes in the
     * background.
     */
    public void saveBoolean(String key, boolean value) {

        mSharedPreferences.edit().putBoolean(key, value).apply();
    }

    public String getString(String key, String defValue) {

        if (isKeyExists(key))
            return mSharedPreferences.getString(key, defValue);
        else
            return defValue;
    }

    public void saveString(String key, String value) {

        mSharedPreferences.edit().putString(key, value).apply();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * Throws until init has run, then returns the instance stored in onCreate.
     */
    public static synchronized ACApplication getInstance() {

        validateInitialization();
        return fire_base_app;
    }

    public static boolean isInstalledViaGooglePlay(Context context) {

        return isInstalledVia(context);
    }

    public native String StringADMobCode();

    /**
     * If no installer is recorded the result is false. The empty string returned on
     * NameNotFoundException matches none of the six names, so it also gives false.
     */
    public static boolean isInstalledVia(Context context) {
        @Nullable String installer = getInstallerPackageName(context);
        if (installer == null) {
            return false;
        }

        return installer.equalsIgnoreCase(google_play_store_package) || installer.equalsIgnoreCase(samsung_store_package) ||
                installer.equalsIgnoreCase(amazon_store_package) || installer.equalsIgnoreCase(xiomi_store_package) ||
                installer.equalsIgnoreCase(oppo_store_package) || installer.equalsIgnoreCase(vivo_store_package);
    }

    /**
     * On API 30+ the installer comes from InstallSourceInfo; older levels, or a null info, fall
     * back to getInstallerPackageName.
     */
    private static String getInstallerPackageName(Context context) {
        try {
            String myPackage = context.getPackageName();
            PackageManager pm = context.getPackageManager();
            String installerPackageName;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                InstallSourceInfo installSourceInfo = pm.getInstallSourceInfo(myPackage);
                if (installSourceInfo != null) {
                    installerPackageName = installSourceInfo.getInstallingPackageName();
                } else {
                    installerPackageName = pm.getInstallerPackageName(myPackage);
                }
            } else {
                installerPackageName = pm.getInstallerPackageName(myPackage);
            }
            return installerPackageName;

        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static boolean IsGooglePlayUser() {

        // Returns false if onCreate never stored the key. Each call logs at error level.
        is_google_user = getInstance().getBoolean("GOOGLE_PLAY_STORE_USER_ONLY", false);
        Log.e("InitializeApp", "Is Google User :- " + is_google_user);

        return is_google_user;
    }


    private void CheckInAppPurchase() {

        // The client enables pending purchases and uses this class as its purchases listener. The
        // in-app query starts once setup finishes.
        mBillingClient = BillingClient.newBuilder(ACApplication.this).enablePendingPurchases().setListener(ACApplication.this).build();
        mBillingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {

                try {
                    QueryPurchasesParams purchases = QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.SkuType.INAPP).build();
                    mBillingClient.queryPurchasesAsync(purchases, new PurchasesResponseListener() {

                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {

                            // The match is made on the text of the whole list, so any purchase
                            // whose string form contains the SKU text counts. An empty list stores
                            // false.
                            if (list.toString().contains(eu_consent_Helper.remove_ads_sku)) {

                                getInstance().saveBoolean("REMOVE_ADS", true);
                                Log.e("InitializeApp", "Ads Purchased.....");
                            } else {

                                getInstance().saveBoolean("REMOVE_ADS", false);
                                Log.e("InitializeApp", "Ads Not Purchased.....");
                            }
                        }
                    });
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    public static boolean IsAdPurchased() {

        is_ad_purchased = getInstance().getBoolean("REMOVE_ADS", false);
        Log.e("InitializeApp", "Ads Purchased :- " + is_ad_purchased);

        return is_ad_purchased;
    }


    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {

        // With OK and a list, each purchase is handled. ITEM_ALREADY_OWNED stores true without
        // checking which product it is, and other codes change nothing.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            for (Purchase purchase : purchases) {
                InAppPurchaseHandle(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {

            getInstance().saveBoolean("REMOVE_ADS", true);
            Log.e("InitializeApp", "Ads Purchased.....");
        }
    }

    private void InAppPurchaseHandle(Purchase purchase) {

        // Only PURCHASED purchases are handled. An unacknowledged purchase sets the flag once
        // acknowledgement returns OK, whatever its product. An acknowledged one sets the flag only
        // if its products include the remove-ads SKU.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

            AcknowledgePurchaseResponseListener acknowledgePurchaseListener = new AcknowledgePurchaseResponseListener() {

                @Override
                public void onAcknowledgePurchaseResponse(BillingResult result) {

                    Log.e("result", result.getResponseCode() + "::" + result.getDebugMessage());

                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                        getInstance().saveBoolean("REMOVE_ADS", true);
                    }
                }
            };

            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseListener);
            } else {

                if (purchase.getProducts().contains(eu_consent_Helper.remove_ads_sku)) {

                    getInstance().saveBoolean("REMOVE_ADS", true);
                }
            }
        }
    }
}
