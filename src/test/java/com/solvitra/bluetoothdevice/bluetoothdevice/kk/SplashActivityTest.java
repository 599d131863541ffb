/*
 * Checks where SplashActivity leads and when. Idling the main looper through ShadowLooper advances
 * its clock, so each test sets the timing itself. Granted permissions pick Home over the
 * permission screen. A store install that owns remove-ads, or has no network, skips consent and
 * ads and moves on at nine seconds, and a store install whose ad cannot show moves on fifteen
 * seconds after consent. The timed tests call startedScreen just before and just after each
 * deadline to pin the exact second.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk;

import static com.solvitra.bluetoothdevice.bluetoothdevice.kk.TestHost.button;
import static com.solvitra.bluetoothdevice.bluetoothdevice.kk.TestHost.idleSeconds;
import static com.solvitra.bluetoothdevice.bluetoothdevice.kk.TestHost.installedFromPlayStore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.activity.AppPermissionActivity;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.activity.HomeScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /** Starts the launcher as Android does and returns the screen it opens after its delays. */
    private static String nextScreen() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Ten seconds covers the launcher's delays on these routes; if nothing started, the next
        // line throws a NullPointerException.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void withoutPermissionsTheLauncherOpensThePermissionScreen() {
        assertEquals(AppPermissionActivity.class.getName(), nextScreen());
    }

    @Test
    public void withAllPermissionsTheLauncherOpensHome() {
        Application app = RuntimeEnvironment.getApplication();
        // Granting these six permissions moves the launcher's choice from the permission screen to
        // Home.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(HomeScreenActivity.class.getName(), nextScreen());
    }

    @Test
    public void withRemoveAdsOwnedAStoreUserGoesOnWithoutConsentOrAdAfterNineSeconds() {
        TestHost.grantAllPermissions();
        installedFromPlayStore();
        // Puts a purchased remove-ads product into the owned list of ACApplication's static
        // billing client.
        List<Purchase> owned = ReflectionHelpers.getField(
                ReflectionHelpers.<BillingClient>getStaticField(ACApplication.class, "mBillingClient"), "ownedPurchases");
        owned.add(new Purchase(eu_consent_Helper.remove_ads_sku, "token", Purchase.PurchaseState.PURCHASED, true));

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // At 1 + 5 + 2 = 8 seconds nothing has started; one more second, at 9, opens Home with no
        // dialog ever shown.
        idleSeconds(1 + 5 + 2);
        assertNull(startedScreen(splash));
        idleSeconds(1);
        assertEquals(HomeScreenActivity.class.getName(), startedScreen(splash));
        assertTrue(splash.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void offlineAStoreUserGoesOnWithoutConsentOrAdAfterNineSeconds() {
        installedFromPlayStore();
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A null active network makes the device look offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idleSeconds(1 + 5 + 2);
        assertNull(startedScreen(splash));
        idleSeconds(1);
        // No permissions are granted in this test, so the screen opened at 9 seconds is the
        // permission screen.
        assertEquals(AppPermissionActivity.class.getName(), startedScreen(splash));
        assertTrue(splash.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** ProcessLifecycleOwner is never started here (no androidx.startup host): the ad may not show. */
    @Test
    public void whenTheAdCannotShowTheLauncherGoesOn15SecondsAfterConsent() {
        TestHost.grantAllPermissions();
        installedFromPlayStore();

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idleSeconds(1 + 5);
        Dialog consent = ShadowDialog.getLatestDialog();
        assertTrue(consent.isShowing());
        button(consent, "OK").performClick();
        // Idling after OK runs the consent result: the dialog closes and the consent key is
        // stored, but no ad dialog follows.
        shadowOf(splash.getMainLooper()).idle();
        assertFalse(consent.isShowing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(splash).getBoolean(eu_consent_Helper.ADS_CONSENT_SET_KEY, false));
        assertSame(consent, ShadowDialog.getLatestDialog());

        // Consent came at 6 seconds; 14 more seconds (20 in all) start nothing, and the 15th (21
        // in all) opens Home.
        idleSeconds(14);
        assertNull(startedScreen(splash));
        idleSeconds(1);
        assertEquals(HomeScreenActivity.class.getName(), startedScreen(splash));
        assertTrue(splash.isFinishing());
    }

    /** The screen the activity started since last asked, or null. */
    private static String startedScreen(Activity activity) {
        // getNextStartedActivity removes what it returns, so null here means nothing has started
        // since the last call.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }
}
