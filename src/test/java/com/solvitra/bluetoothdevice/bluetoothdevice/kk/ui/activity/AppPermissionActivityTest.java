/*
 * Drives the permission screen's Allow and Deny buttons. GPS is switched through the shadow
 * LocationManager, and prompts are read back as the last requested permission. Results are fed in
 * through onRequestPermissionsResult or by returning from a started activity. The tests cover the
 * location dialog shown before any request, the exact set of permissions asked for, the move to
 * HomeScreenActivity once all are granted, the settings dialog after a denial with its re-check on
 * resume, and Deny closing the screen. Tests that expect a request first register the runtime
 * permissions through platformDefinesBluetoothPermissions.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.TextView;

import com.solvitra.bluetoothdevice.batterylevel.kk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class AppPermissionActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so each test gets its own unstarted controller.
     */
    private final ActivityController<AppPermissionActivity> controller = Robolectric.buildActivity(AppPermissionActivity.class);

    @Test
    public void allowWithLocationOffOffersLocationSettingsFirst() {
        // GPS is set before setup, so the screen sees location off from the start.
        gps(false);
        AppPermissionActivity screen = controller.setup().get();

        screen.findViewById(R.id.permissionsRelAllow).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertFalse(dialog.isShowing());
        // Cancel only dismisses the dialog; no permission is requested.
        assertNull(shadowOf(screen).getLastRequestedPermission());

        screen.findViewById(R.id.permissionsRelAllow).performClick();
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_ok).performClick();
        assertFalse(dialog.isShowing());
        // The settings screen is started for a result, which is how the later receiveResult
        // reaches this screen.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

        // The user turns location on and comes back: the permissions are asked next.
        gps(true);
        platformDefinesBluetoothPermissions();
        // The result code is RESULT_CANCELED, yet a request still follows the return, so the code
        // is not what decides; with GPS now on, no dialog stands in the way.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(shadowOf(screen).getLastRequestedPermission() != null);
    }

    @Test
    public void allowAsksForTheMissingPermissionsAndOpensHomeOnceGranted() {
        platformDefinesBluetoothPermissions();
        // Notifications are granted up front, so the request must hold exactly the four Bluetooth
        // and location permissions checked below.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        AppPermissionActivity screen = controller.setup().get();

        screen.findViewById(R.id.permissionsRelAllow).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // Precise location is asked for with approximate location, or Android 12+ denies it.
        assertEquals(new HashSet<>(Arrays.asList(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)),
                new HashSet<>(Arrays.asList(request.requestedPermissions)));
        // Clearing the prompt leaves the home screen as the next started activity.
        shadowOf(screen).clearNextStartedActivities(); // the system permission prompt

        shadowOf(app).grantPermissions(request.requestedPermissions);
        // A fresh int array is all zeros, and PERMISSION_GRANTED is 0, so every permission reads
        // as granted.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        assertEquals(HomeScreenActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aDenialShowsTheSettingsDialogAndTheReturnFromSettingsChecksAgain() {
        platformDefinesBluetoothPermissions();
        AppPermissionActivity screen = controller.setup().get();
        screen.findViewById(R.id.permissionsRelAllow).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        // Only the first result is denied and the rest stay 0 (granted); that single denial is
        // enough to bring up the settings dialog.
        results[0] = PackageManager.PERMISSION_DENIED;
        shadowOf(screen).clearNextStartedActivities(); // the system permission prompt
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);

        // Nothing is started after a denial; the dialog is the only response.
        assertNull(shadowOf(screen).getNextStartedActivity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("The app needs these permissions to function. Please grant them in the settings.",
                ((TextView) dialog.findViewById(R.id.tvInfo)).getText().toString());
        dialog.findViewById(R.id.btnOkay).performClick();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The intent targets this app's own details page through a package: URI built from its
        // package name.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // The user grants everything in the app's settings and comes back.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // Pausing and resuming makes the screen check the permissions again; with all of them
        // granted, it goes on to home without a new request.
        controller.pause().resume();
        assertEquals(HomeScreenActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void denyClosesTheScreen() {
        AppPermissionActivity screen = controller.setup().get();
        screen.findViewById(R.id.permissionsRelDeny).performClick();
        assertTrue(screen.isFinishing());
        // Deny finishes the screen before anything is requested.
        assertNull(shadowOf(screen).getLastRequestedPermission());
    }

    private void gps(boolean on) {
        // Only the GPS provider is switched; the tests treat it as the location setting the screen
        // checks.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /** The host's package manager lacks runtime permissions that a device's platform defines. */
    private void platformDefinesBluetoothPermissions() {
        // Five permissions, notifications included, are registered so that the screen can request
        // any of them.
        for (String name : new String[]{Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}) {
            PermissionInfo info = new PermissionInfo();
            info.name = name;
            shadowOf(app.getPackageManager()).addPermissionInfo(info);
        }
    }
}
