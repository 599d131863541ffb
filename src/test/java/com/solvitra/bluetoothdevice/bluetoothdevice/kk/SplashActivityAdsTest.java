/*
 * Follows SplashActivity through two launches. The first launch waits six seconds and asks for ad
 * consent, then shows the interstitial while starting the permission screen, and finishes only
 * when the ad closes. The second launch comes after consent is stored and all permissions are
 * granted; it shows a new ad dialog without a consent dialog and leads to Home.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk;

import static com.solvitra.bluetoothdevice.bluetoothdevice.kk.TestHost.button;
import static com.solvitra.bluetoothdevice.bluetoothdevice.kk.TestHost.idleSeconds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.preference.PreferenceManager;

import androidx.startup.InitializationProvider;

import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.activity.AppPermissionActivity;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.activity.HomeScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The launcher's ad route for a store install online, in a process whose lifecycle is tracked. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityAdsTest {

    @Test
    public void consentIsAskedOnceThenTheInterstitialShowsOverTheNextScreen() {
        ACApplication app = (ACApplication) RuntimeEnvironment.getApplication();
        // Does the same steps as TestHost.installedFromPlayStore: it sets the installer, then runs
        // onCreate again so the app records it.
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), "com.android.vending", "com.android.vending");
        app.onCreate();
        // Android creates androidx.startup's provider as the process starts; it starts ProcessLifecycleOwner.
        Robolectric.buildContentProvider(InitializationProvider.class).create();

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // After one second plus five, the consent dialog is up and no screen has started.
        idleSeconds(1 + 5);
        Dialog consent = ShadowDialog.getLatestDialog();
        assertTrue(consent.isShowing());
        assertNull(shadowOf(splash).getNextStartedActivity());

        button(consent, "OK").performClick();
        shadowOf(splash.getMainLooper()).idle();
        Dialog ad = ShadowDialog.getLatestDialog();
        assertNotSame(consent, ad);
        assertTrue(ad.isShowing());
        // No permissions are granted on this first launch, so the next screen is the permission
        // screen, started while the splash stays open behind the ad.
        assertEquals(AppPermissionActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertFalse(splash.isFinishing());

        button(ad, "Close").performClick();
        shadowOf(splash.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
        // The 15 s fallback does not open a second screen.
        idleSeconds(15);
        // getNextStartedActivity already returned the permission screen, so any non-null intent
        // here would be a second start.
        assertNull(shadowOf(splash).getNextStartedActivity());

        // The next launch: the app keeps the consent as set, even where the consent SDK offers its form again.
        app.getSharedPreferences("ump_consent", Context.MODE_PRIVATE).edit().clear().commit();
        // Clearing the consent SDK's store above leaves the app's own key in default preferences
        // set to true.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(eu_consent_Helper.ADS_CONSENT_SET_KEY, false));
        TestHost.grantAllPermissions();
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idleSeconds(1 + 5);
        Dialog secondAd = ShadowDialog.getLatestDialog();
        // Six seconds into the second launch, the latest dialog is newer than the first ad, and
        // its Close button must be found.
        assertNotSame(ad, secondAd);
        button(secondAd, "Close");
        assertEquals(HomeScreenActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
