/*
 * Robolectric tests of what ACApplication records in the default preferences at startup and on
 * purchase updates. GOOGLE_PLAY_STORE_USER_ONLY records whether the installer was a listed store.
 * REMOVE_ADS records whether the remove-ads product is owned and acknowledged. Tests simulate a
 * later start by calling app.onCreate again, then idle the main looper so queued billing callbacks
 * run. stored reads a flag so that "never written" (null) differs from false. ownedPurchases
 * reaches the purchase list of the BillingClient held in ACApplication's static mBillingClient
 * field.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ACApplicationTest {

    /**
     * Preference keys as ACApplication writes them; the tests read them back directly.
     */
    private static final String STORE_USER = "GOOGLE_PLAY_STORE_USER_ONLY";
    private static final String REMOVE_ADS = "REMOVE_ADS";

    /**
     * The test application, whose onCreate has already run once before each test.
     */
    private final ACApplication app = (ACApplication) RuntimeEnvironment.getApplication();
    /**
     * The same default preferences ACApplication writes; every assertion observes the app through
     * them.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void theAdUnitIdsComeFromNativeLib() {
        // Each ad id is pinned verbatim, so changing any id in eu_consent_Helper fails this test.
        assertEquals("pub-3940256099942544", eu_consent_Helper.ad_mob_pub_id);
        assertEquals("ca-app-pub-3940256099942544~3347511713", eu_consent_Helper.ad_mob_app_id);
        assertEquals("ca-app-pub-3940256099942544/9214589741", eu_consent_Helper.ad_mob_banner_ad_id);
        assertEquals("ca-app-pub-3940256099942544/6300978111", eu_consent_Helper.ad_mob_banner_rectangle_ad_id);
        assertEquals("ca-app-pub-3940256099942544/1033173712", eu_consent_Helper.ad_mob_interstitial_ad_id);
        assertEquals("ca-app-pub-3940256099942544/2247696110", eu_consent_Helper.ad_mob_native_ad_id);
        assertEquals("ca-app-pub-3940256099942544/9257395921", eu_consent_Helper.ad_mob_open_ads_ad_id);
    }

    @Test
    public void onlyAListedStoreInstallerMakesAStoreUser() {
        // Robolectric knows no installer for the app: the lookup fails, as for a sideloaded build.
        assertEquals(Boolean.FALSE, stored(STORE_USER));
        // Of the three installers tried, only this one yields true. Another package and a null
        // installer both store false rather than nothing.
        assertEquals(Boolean.TRUE, storeUserWhenInstalledBy("com.android.vending"));
        assertEquals(Boolean.FALSE, storeUserWhenInstalledBy("com.example.filemanager"));
        assertEquals(Boolean.FALSE, storeUserWhenInstalledBy(null));
    }

    @Test
    public void thePurchaseQueryStoresWhetherRemoveAdsIsOwned() {
        // Idling first lets the startup purchase query finish. With no purchases owned, REMOVE_ADS
        // is stored as false, not left absent.
        shadowOf(getMainLooper()).idle();
        assertEquals(Boolean.FALSE, stored(REMOVE_ADS));

        // The next start, with the store reporting the remove-ads product owned.
        app.onCreate();
        // The purchase is added after onCreate but before the looper runs and is still reported.
        // The query result is only delivered by the idle that follows.
        ownedPurchases().add(new Purchase(eu_consent_Helper.remove_ads_sku, "token", Purchase.PurchaseState.PURCHASED, true));
        shadowOf(getMainLooper()).idle();
        assertEquals(Boolean.TRUE, stored(REMOVE_ADS));
    }

    @Test
    public void purchaseUpdatesSetRemoveAdsAsTheStoreReportsThem() {
        shadowOf(getMainLooper()).idle();

        // A pending purchase and an acknowledged one of another product leave ads on.
        app.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), Collections.singletonList(
                new Purchase(eu_consent_Helper.remove_ads_sku, "pending", Purchase.PurchaseState.PENDING, false)));
        // Owning and acknowledging a different product does not count toward remove-ads.
        app.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), Collections.singletonList(
                new Purchase("other.product", "other", Purchase.PurchaseState.PURCHASED, true)));
        shadowOf(getMainLooper()).idle();
        assertEquals(Boolean.FALSE, stored(REMOVE_ADS));

        // A new purchase is acknowledged, then ads are removed.
        app.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), Collections.singletonList(
                new Purchase(eu_consent_Helper.remove_ads_sku, "new", Purchase.PurchaseState.PURCHASED, false)));
        // An unacknowledged purchase is acknowledged first. The flag only turns true once the
        // looper has run that step.
        shadowOf(getMainLooper()).idle();
        assertEquals(Boolean.TRUE, stored(REMOVE_ADS));

        // commit writes synchronously, so the reset is visible before the next call.
        prefs.edit().putBoolean(REMOVE_ADS, false).commit();
        // ITEM_ALREADY_OWNED with a null purchase list sets the flag with no looper idle in
        // between.
        app.onPurchasesUpdated(result(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED), null);
        assertEquals(Boolean.TRUE, stored(REMOVE_ADS));
    }

    /** The app installed by that installer, then started: what it records. */
    private Boolean storeUserWhenInstalledBy(String installer) {
        // Sets this package's install source before the restart that reads it.
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), installer, installer);
        // Clearing first means a flag left by an earlier start cannot satisfy the assertion.
        prefs.edit().clear().commit();
        app.onCreate();
        return stored(STORE_USER);
    }

    /** The stored flag, or null when nothing was stored. */
    private Boolean stored(String key) {
        // contains is checked first because getBoolean alone would report an absent key as false.
        return prefs.contains(key) ? prefs.getBoolean(key, false) : null;
    }

    /** The purchases the store reports to the BillingClient the app built. */
    private static List<Purchase> ownedPurchases() {
        // Bound by name to ACApplication's static field; renaming mBillingClient breaks this
        // helper.
        BillingClient client = ReflectionHelpers.getStaticField(ACApplication.class, "mBillingClient");
        return ReflectionHelpers.getField(client, "ownedPurchases");
    }

    private static BillingResult result(int responseCode) {
        // Builds the result through its (int, String) constructor by reflection, with an empty
        // debug message.
        return ReflectionHelpers.callConstructor(BillingResult.class,
                ClassParameter.from(int.class, responseCode), ClassParameter.from(String.class, ""));
    }
}
