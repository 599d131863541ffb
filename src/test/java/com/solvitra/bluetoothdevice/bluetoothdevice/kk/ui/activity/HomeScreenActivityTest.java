/*
 * Opening the home screen must create the shared status notification, and each of its six buttons
 * must start its matching screen.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import com.solvitra.bluetoothdevice.batterylevel.kk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenActivityTest {

    @Test
    public void eachButtonOpensItsScreenAndTheStatusNotificationIsShared() {
        // Cleared first, so the not-null check proves this launch created the notification.
        HomeScreenActivity.Companion.setBtMyNotification(null);
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        assertNotNull(HomeScreenActivity.Companion.getBtMyNotification());

        int[] buttons = {R.id.btnConnectedDevice, R.id.btnPairDevice, R.id.btnScanDevice, R.id.btnHistory, R.id.btnAppGuide, R.id.btnSettings};
        Class<?>[] screens = {BluetoothDeviceActivity.class, BluetoothPairDeviceActivity.class, ScanDeviceActivity.class,
                HistoryActivity.class, AppGuideActivity.class, SettingsActivity.class};
        // Buttons and screens are paired by index, so both arrays must keep the same order and
        // length. Each getNextStartedActivity call consumes one intent, so every click is checked
        // against its own launch.
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
