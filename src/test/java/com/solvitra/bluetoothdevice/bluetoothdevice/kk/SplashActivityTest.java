package com.solvitra.bluetoothdevice.bluetoothdevice.kk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;


import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.activity.AppPermissionActivity;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.activity.HomeScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /** Starts the launcher as Android does and returns the screen it opens after its delays. */
    private static String nextScreen() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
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
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(HomeScreenActivity.class.getName(), nextScreen());
    }
}
