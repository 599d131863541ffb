/*
 * Lifecycle tests for AppBluetoothService under Robolectric. With the "service" preference on,
 * starting it puts it in the foreground with notification 1, which shows the device name and
 * level. It registers one more BluetoothAlarmReceiver for "com.battery.Level" and starts
 * BluetoothBatteryLevelService, and destroy undoes all three. Further tests check that a device
 * reporting -1 shows "N/A" even with a saved level, and that with the preference off the service
 * stops itself and starts nothing.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import com.solvitra.bluetoothdevice.bluetoothdevice.kk.TestHost;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.receiver.BluetoothAlarmReceiver;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.utils.BluetoothSharedPrefsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class AppBluetoothServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BluetoothDevice headset;

    @Before
    public void setUp() {
        // No level has been saved yet.
        headset = TestHost.pickedHeadset();
    }

    @Test
    public void runsInTheForegroundWithTheDeviceAndItsLevelAndStopsCleanly() {
        BluetoothSharedPrefsUtils.Companion.setBooleanPreference(app, "service", true);
        // Taken before the start because the manifest's receiver is already counted, so the test
        // compares against this baseline.
        int receiversBefore = alarmReceivers();

        // BluetoothDeviceActivity starts it with startForegroundService.
        ServiceController<AppBluetoothService> controller = Robolectric.buildService(AppBluetoothService.class).create().startCommand(0, 1);

        // The service must have called startForeground with id 1, the same id notification()
        // reads.
        assertEquals(1, shadowOf(controller.get()).getLastForegroundNotificationId());
        Notification status = notification();
        assertEquals("Headset", status.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // 57 comes from the device itself, since no level has been saved in this test.
        assertEquals("Headset Battery : 57%", status.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Exactly one receiver is added, registered at run time for the level broadcast.
        assertEquals(receiversBefore + 1, alarmReceivers());
        // getNextStartedService takes the oldest recorded start, so this is the first service the
        // service started.
        assertEquals(BluetoothBatteryLevelService.class.getName(), shadowApp().getNextStartedService().getComponent().getClassName());

        // Runs onDestroy, which must undo what the start did.
        controller.destroy();

        assertEquals(receiversBefore, alarmReceivers());
        assertEquals(BluetoothBatteryLevelService.class.getName(), shadowApp().getNextStoppedService().getComponent().getClassName());
        // The status notification must be cancelled, not just left behind by the stopped service.
        assertNull(notification());
    }

    @Test
    public void showsNotAvailableWhenTheDeviceReportsNoLevelAndNotAnOldSavedOne() {
        BluetoothSharedPrefsUtils.Companion.setBooleanPreference(app, "service", true);
        // A saved level of 40 with a device reporting -1: the text must show N/A, so the saved
        // value is not used as a fallback.
        BluetoothSharedPrefsUtils.Companion.setIntegerPreference(app, "level", 40);
        shadowOf(headset).setBatteryLevel(-1);

        Robolectric.buildService(AppBluetoothService.class).create().startCommand(0, 1);

        assertEquals("Headset Battery : N/A", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void withTheServiceSettingOffItStopsWithoutANotification() {
        // The "service" preference is never set in this test, so the service sees the setting off.
        ServiceController<AppBluetoothService> controller = Robolectric.buildService(AppBluetoothService.class).create().startCommand(0, 1);

        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertNull(notification());
        // Nothing was started, not even BluetoothBatteryLevelService.
        assertNull(shadowApp().getNextStartedService());
    }

    private ShadowApplication shadowApp() {
        return shadowOf(app);
    }

    /** BluetoothAlarmReceivers registered for the level broadcast (the manifest's one included). */
    private int alarmReceivers() {
        int count = 0;
        // Counts by both receiver class and filter action, so other receivers and other filters of
        // this receiver are not counted.
        for (ShadowApplication.Wrapper wrapper : shadowApp().getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() instanceof BluetoothAlarmReceiver
                    && wrapper.getIntentFilter().hasAction("com.battery.Level")) {
                count++;
            }
        }
        return count;
    }

    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }
}
