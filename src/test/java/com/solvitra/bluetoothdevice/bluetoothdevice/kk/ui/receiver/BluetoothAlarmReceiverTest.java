/*
 * Robolectric tests that drive BluetoothAlarmReceiver with its "update" action, the ACL connect
 * and disconnect broadcasts and the "com.battery.Level" broadcast, then check what it draws into
 * the widget and what it posts as notification 1. ShadowLauncherAppWidgetManager records every
 * widget draw, and the tests read each one back as a "name | level | status" string. setUp clears
 * that record, so draw indices and counts start at zero in each test. sendUpdate goes through the
 * broadcast system and drains the main looper. deliver calls onReceive directly, and the draws
 * from background threads are then awaited by polling drawCount.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.receiver;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ACApplication;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.TestHost;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.service.AppBluetoothService;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.utils.BluetoothSharedPrefsUtils;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.widget.ShadowLauncherAppWidgetManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLauncherAppWidgetManager.class)
public class BluetoothAlarmReceiverTest {

    /**
     * The Robolectric application, used for broadcasts, preferences and system services in every
     * test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private BluetoothDevice headset;

    @Before
    public void setUp() {
        // The assertions below read this device as named "Headset", at level 57 and connected;
        // tests change it through its shadow.
        headset = TestHost.pickedHeadset();
        // Robolectric resets its own shadows only: forget the widgets an earlier test drew.
        ShadowLauncherAppWidgetManager.reset();
    }

    @Test
    public void updateDrawsTheSelectedDeviceWhileItIsConnected() {
        // While connected, the widget shows the name, the bare level (no percent sign) and
        // "Connected".
        sendUpdate();
        assertEquals("Headset | 57 | Connected", ShadowLauncherAppWidgetManager.lastTexts(app));

        // Once the selected device is disconnected, the level text becomes "?" and the name text
        // becomes "0 Connected".
        shadowOf(headset).setConnected(false);
        sendUpdate();
        assertEquals("0 Connected | ? | Disconnected", ShadowLauncherAppWidgetManager.lastTexts(app));
    }

    @Test
    public void aclBroadcastsRedrawTheWidget() throws InterruptedException {
        deliver(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
        // The level is read on a background thread: the name and level, then the level again.
        waitForDraws(2);
        // Draw 0, drawn straight from the broadcast, carries a percent sign; draw 1, from the
        // background read, shows only the number.
        assertEquals("Headset | 57% | Connected", ShadowLauncherAppWidgetManager.texts(app, 0));
        assertEquals("Headset | 57 | Connected", ShadowLauncherAppWidgetManager.texts(app, 1));

        // Another device leaves: the widget is cleared, then redrawn for the selected headset.
        BluetoothDevice phone = TestHost.bondedDevice("66:77:88:99:AA:BB", "Phone", BluetoothClass.Device.PHONE_SMART, 80, false);
        deliver(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, phone));
        // The count runs since setUp, so 5 means three draws for this broadcast: the cleared
        // widget at index 2 and the headset at index 4, with index 3 left unchecked.
        waitForDraws(5);
        assertTrue(ShadowLauncherAppWidgetManager.texts(app, 2).startsWith("No Device Connected | ? |"));
        assertEquals("Headset | 57 | Connected", ShadowLauncherAppWidgetManager.texts(app, 4));

        // The headset itself leaves: the widget stays cleared.
        shadowOf(headset).setConnected(false);
        deliver(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
        // A fixed wait, not waitForDraws, because the check is that no further draw arrives: after
        // a second the total must still be 6.
        Thread.sleep(1000);
        assertEquals(6, ShadowLauncherAppWidgetManager.drawCount());
        assertTrue(ShadowLauncherAppWidgetManager.texts(app, 5).startsWith("No Device Connected | ? |"));
    }

    @Test
    public void theLowBatteryAlertIsPostedOnlyAtTheChosenLevel() {
        // The alert path runs only with the "service" preference on, as AppBluetoothServiceTest
        // shows the service stopping without it.
        BluetoothSharedPrefsUtils.Companion.setBooleanPreference(app, "service", true);
        // The low-battery choice of the device battery info screen.
        ACApplication.getInstance().saveString("NOTIFY", "20");
        // The notification service is running, with its status notification.
        Robolectric.buildService(AppBluetoothService.class).create();

        sendUpdate();
        // At level 57, above the chosen 20, the text of notification 1 has no low-battery wording.
        assertFalse(notificationText().contains("low Battery"));

        shadowOf(headset).setBatteryLevel(20);
        // At exactly the chosen level the alert replaces the text of notification 1. Note the two
        // spaces before the colon in the expected text.
        sendUpdate();
        assertEquals("Headset", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Headset low Battery  : 20%", notificationText());

        // A device that reports no name.
        shadowOf(headset).setName(null);
        sendUpdate();
        // With no name, the title falls back to "Unknown Device".
        assertEquals("Unknown Device", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void aLevelShowsConnectedWhileAnyBondedDeviceIsConnected() {
        // The adapter reports the headset profile connected, and a second bonded device is added.
        // A level of 57 must then still draw the selected headset as Connected.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        TestHost.bondedDevice("66:77:88:99:AA:BB", "Phone", BluetoothClass.Device.PHONE_SMART, 80, false);
        deliver(new Intent("com.battery.Level").putExtra("level", 57));
        assertEquals("Headset | 57 | Connected", ShadowLauncherAppWidgetManager.lastTexts(app));
    }

    /** The 2-minute alarm (and the connected-device screen) send "update" to this receiver. */
    private void sendUpdate() {
        // An explicit intent to the receiver class. Robolectric queues the delivery on the main
        // looper, so idle() is what runs onReceive before the assertions.
        app.sendBroadcast(new Intent(app, BluetoothAlarmReceiver.class).setAction("update"));
        shadowOf(getMainLooper()).idle();
    }

    /** Android makes a new instance of a manifest receiver for every broadcast it delivers. */
    private void deliver(Intent intent) {
        // Runs onReceive synchronously; work that the receiver hands to other threads or posts to
        // the looper is left for the caller to wait on.
        new BluetoothAlarmReceiver().onReceive(app, intent);
    }

    /**
     * Polls every 10 ms for up to 10 s. It then drains the main looper so posted draws land, and
     * asserts the exact count, which fails on a timeout and on extra draws present at that moment.
     */
    private static void waitForDraws(int count) {
        long end = System.currentTimeMillis() + 10000;
        while (ShadowLauncherAppWidgetManager.drawCount() < count && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(getMainLooper()).idle();
        assertEquals(count, ShadowLauncherAppWidgetManager.drawCount());
    }

    private Notification notification() {
        // Id 1 is the id the service uses for its status notification, per
        // AppBluetoothServiceTest; the low-battery alert is read there too.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    private String notificationText() {
        return notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
