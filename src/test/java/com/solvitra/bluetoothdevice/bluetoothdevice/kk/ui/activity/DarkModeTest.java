/*
 * Opens each of the ten listed screens with dark mode stored as on and checks two things on each.
 * The theme's window background must resolve to the dark background colour. Every visible,
 * non-empty text view under the content root must have a light text colour. collectTexts gathers
 * those text views, depth first, before the colour check runs.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvitra.bluetoothdevice.batterylevel.kk.R;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ACApplication;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DarkModeTest {

    @Test
    public void withDarkModeOnEveryScreenOpensUnderNightModeWithLightText() {
        // Stored before the loop, so every screen reads the flag while it is being set up.
        ACApplication.getInstance().saveBoolean("DARKMODE", true);
        TestHost.grantAllPermissions();
        List<Class<? extends Activity>> screens = List.of(SplashActivity.class, AppPermissionActivity.class, HomeScreenActivity.class,
                BluetoothDeviceActivity.class, BluetoothPairDeviceActivity.class, ScanDeviceActivity.class, DeviceBatteryInfoActivity.class,
                HistoryActivity.class, AppGuideActivity.class, SettingsActivity.class);
        for (Class<? extends Activity> screen : screens) {
            // setup() runs create, start and resume; idling the main looper next lets posted work
            // run before the views are inspected.
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            shadowOf(getMainLooper()).idle();
            TypedValue background = new TypedValue();
            activity.getTheme().resolveAttribute(android.R.attr.windowBackground, background, true);
            assertEquals(screen.getSimpleName(), activity.getColor(R.color.background_dark), background.data);

            List<TextView> texts = new ArrayList<>();
            collectTexts(activity.findViewById(android.R.id.content), texts);
            // Without this check, a screen with no text would pass the colour loop vacuously.
            assertTrue(screen.getSimpleName() + " shows no text", !texts.isEmpty());
            for (TextView text : texts) {
                // Luminance runs from 0 for black to 1 for white, so above 0.5 counts as light
                // text.
                assertTrue(screen.getSimpleName() + ": dark text \"" + text.getText() + "\"",
                        Color.luminance(text.getCurrentTextColor()) > 0.5f);
            }
        }
    }

    private static void collectTexts(View view, List<TextView> texts) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
