/*
 * Exercises MyInterstitialAdsManager through Recorder, a subclass that counts
 * onSuccessInterstitialAd calls, the signal that lets a screen go on. Managers share the static
 * MyInterstitialAdsManager.mInterstitialAd, so an ad loaded by one can be shown by another, and
 * the tests read or clear that field directly. Each test first makes the app a Play Store install
 * or leaves it as it is, then idles the main looper so a manager's load completes.
 * InitializationProvider is built only where an ad dialog is expected, and clicking the dialog's
 * Close button, then idling, ends a show.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk;

import static android.os.Looper.getMainLooper;
import static com.solvitra.bluetoothdevice.bluetoothdevice.kk.TestHost.button;
import static com.solvitra.bluetoothdevice.bluetoothdevice.kk.TestHost.installedFromPlayStore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import androidx.startup.InitializationProvider;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.solvitra.bluetoothdevice.batterylevel.kk.R;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.activity.AppGuideActivity;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.activity.BluetoothPairDeviceActivity;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.activity.HistoryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MyInterstitialAdsManagerTest {

    @Test
    public void aStoreUsersBackShowsTheInterstitialThenTheScreenCloses() {
        installedFromPlayStore();

        // While the process is not started (no androidx.startup host yet) a loaded ad is not shown.
        Activity background = Robolectric.buildActivity(Activity.class).setup().get();
        // Building a manager starts a load, and the idle below delivers it into the shared static
        // ad.
        Recorder manager = new Recorder(background);
        shadowOf(getMainLooper()).idle();
        // Without a started process lifecycle, the show counts as one success straight away and
        // opens no dialog.
        manager.ShowInterstitialAd(background);
        assertEquals(1, manager.successes);
        assertNull(ShadowDialog.getLatestDialog());

        // Android creates androidx.startup's provider as the process starts; it starts ProcessLifecycleOwner.
        Robolectric.buildContentProvider(InitializationProvider.class).create();
        // Maps each screen to its back-button id; the pair screen names its button iv_back and the
        // others ivBack. LinkedHashMap keeps this order, so a failure always points at the same
        // screen.
        Map<Class<? extends Activity>, Integer> backButtons = new LinkedHashMap<>();
        backButtons.put(AppGuideActivity.class, R.id.ivBack);
        backButtons.put(HistoryActivity.class, R.id.ivBack);
        backButtons.put(BluetoothPairDeviceActivity.class, R.id.iv_back);
        for (Map.Entry<Class<? extends Activity>, Integer> screen : backButtons.entrySet()) {
            Activity activity = Robolectric.buildActivity(screen.getKey()).setup().get();
            shadowOf(getMainLooper()).idle();
            // Kept so the check after the show can prove that a new load replaced the static
            // field.
            InterstitialAd loaded = MyInterstitialAdsManager.mInterstitialAd;
            Dialog before = ShadowDialog.getLatestDialog();

            activity.findViewById(screen.getValue()).performClick();
            Dialog ad = ShadowDialog.getLatestDialog();
            // The simple name labels the assertion, so a failure tells which screen's back press
            // showed no new dialog.
            assertNotSame(screen.getKey().getSimpleName(), before, ad);
            assertTrue(ad.isShowing());
            // The screen waits for the ad, then closes.
            assertFalse(activity.isFinishing());

            // The next ad is loaded once this one shows.
            shadowOf(getMainLooper()).idle();
            assertNotNull(MyInterstitialAdsManager.mInterstitialAd);
            assertNotSame(loaded, MyInterstitialAdsManager.mInterstitialAd);
            // Closing the ad and idling lets the manager report success, after which the screen is
            // expected to finish.
            button(ad, "Close").performClick();
            shadowOf(getMainLooper()).idle();
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void theShowingManagerHearsTheAdEndAndGoesOnAtOnceWithoutALoadedAd() {
        installedFromPlayStore();
        Robolectric.buildContentProvider(InitializationProvider.class).create();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Recorder loader = new Recorder(activity);
        shadowOf(getMainLooper()).idle();
        // No idle follows this constructor, so the show below uses the ad that loader put in the
        // static field.
        Recorder shower = new Recorder(activity); // the ad it loads has not arrived yet
        shower.ShowInterstitialAd(activity);
        button(ShadowDialog.getLatestDialog(), "Close").performClick();
        shadowOf(getMainLooper()).idle();
        // Only the manager that showed the ad counts the close: loader stays at 0 and shower
        // reaches 1.
        assertEquals(0, loader.successes);
        assertEquals(1, shower.successes);

        MyInterstitialAdsManager.mInterstitialAd = null; // none loaded: not yet, or the load failed
        // With the static field null, the show succeeds at once, taking shower from 1 to 2.
        shower.ShowInterstitialAd(activity);
        assertEquals(2, shower.successes);
    }

    @Test
    public void purchasedOrNotAStoreInstallGoesOnAtOnce() {
        // installedFromPlayStore is not called yet, so this manager runs for an app that is not a
        // store install.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Recorder sideloaded = new Recorder(activity);
        shadowOf(getMainLooper()).idle();
        sideloaded.ShowInterstitialAd(activity);
        assertEquals(1, sideloaded.successes);

        installedFromPlayStore();
        // Reaches the billing client held in ACApplication's static mBillingClient and its
        // ownedPurchases list, so the remove-ads product counts as bought.
        List<Purchase> owned = ReflectionHelpers.getField(
                ReflectionHelpers.<BillingClient>getStaticField(ACApplication.class, "mBillingClient"), "ownedPurchases");
        owned.add(new Purchase(eu_consent_Helper.remove_ads_sku, "token", Purchase.PurchaseState.PURCHASED, true));
        shadowOf(getMainLooper()).idle();
        Recorder purchased = new Recorder(activity);
        shadowOf(getMainLooper()).idle();
        // A buyer's show counts one success and leaves no dialog behind.
        purchased.ShowInterstitialAd(activity);
        assertEquals(1, purchased.successes);
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** A screen's manager: counts the calls that let the screen go on. */
    private static final class Recorder extends MyInterstitialAdsManager {
        /**
         * Number of onSuccessInterstitialAd calls; the tests compare it to 0, 1 or 2.
         */
        int successes;

        Recorder(Context context) {
            super(context);
        }

        @Override
        public void onSuccessInterstitialAd() {
            successes++;
        }

        /**
         * Failures are not counted, because the tests check only successes.
         */
        @Override
        public void onFailedInterstitialAd() {
        }
    }
}
