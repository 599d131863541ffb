/*
 * Exercises BluetoothDeviceActivity, reached through Home's button, against two bonded devices:
 * buds listed as connected on a headset proxy, and a phone that is not. The helpers open the
 * screen, find rows by device name, pick spinner entries and confirm dialogs. Each helper idles
 * the main looper, so posted work settles before the assertions. The tests cover the list and
 * spinner contents, connecting and disconnecting from the picked device and from row controls,
 * unpairing, the detail screen's extras, the saved choice on reopen, the rescan loop ending with
 * the screen, the Bluetooth-off dialog, and the service and alarm started by the "service"
 * setting. They also cover the static level readers and connection checks.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.activity;

import static android.os.Looper.getMainLooper;
import static com.solvitra.bluetoothdevice.bluetoothdevice.kk.TestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solvitra.bluetoothdevice.batterylevel.kk.R;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.TestHost;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.service.AppBluetoothService;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.utils.BluetoothSharedPrefsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** A tall screen, so the list shows every row without scrolling. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class BluetoothDeviceActivityTest {

    /**
     * Two distinct addresses, so rows, intents and level reads can be told apart by device.
     */
    private static final String BUDS = "00:11:22:33:44:01";
    private static final String PHONE = "00:11:22:33:44:02";

    private final Application app = RuntimeEnvironment.getApplication();
    private BluetoothDevice buds;
    private BluetoothDevice phone;
    private BluetoothHeadset headset;

    @Before
    public void setUp() {
        TestHost.grantAllPermissions();
        // The level given here is what the screen reports: 85 shows as "85 %" and reads back as
        // "85", while the phone's -1 shows as "N/A" and reads as "-1".
        buds = TestHost.bondedDevice(BUDS, "Buds", BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES, 85, true);
        phone = TestHost.bondedDevice(PHONE, "Phone", BluetoothClass.Device.PHONE_SMART, -1, false);
        headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        // Only buds is on the headset proxy, which is why its row reads "Connected" and the
        // phone's reads "Not Connected".
        shadowOf(headset).addConnectedDevice(buds);
    }

    /** Home's "Connected device" button, then the screen it starts. */
    private ActivityController<BluetoothDeviceActivity> openFromHome() {
        // The screen is built from the very intent Home starts, so any extras Home adds reach it.
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        home.findViewById(R.id.btnConnectedDevice).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        ActivityController<BluetoothDeviceActivity> screen = Robolectric.buildActivity(BluetoothDeviceActivity.class, intent).setup();
        // Runs whatever the screen posted during setup before a test reads its views.
        shadowOf(getMainLooper()).idle();
        return screen;
    }

    private static int iconOf(View row) {
        // getCreatedFromResId reports which drawable resource the device-type icon was loaded
        // from.
        return shadowOf(((ImageView) row.findViewById(R.id.bluetoothDeviceType)).getDrawable()).getCreatedFromResId();
    }

    private static View row(BluetoothDeviceActivity screen, String name) {
        return TestHost.row(screen.findViewById(R.id.rvPairedDevice), name);
    }

    private static void pick(BluetoothDeviceActivity screen, String name) {
        Spinner spinner = screen.findViewById(R.id.spinnerDevices);
        // Items are compared with equals, so the name must match the shown string exactly; a name
        // that is not found fails the test instead of leaving the selection as it was.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (name.equals(spinner.getAdapter().getItem(i))) {
                spinner.setSelection(i);
                // Idling lets the work triggered by the selection run before the caller checks the
                // detail fields.
                shadowOf(getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(name + " is not in the spinner");
    }

    private static Dialog clickYesOnLatestDialog(String expectedTitle) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Checking the title first makes sure Yes is pressed on the intended dialog, since one
        // test can raise several dialogs.
        assertEquals(expectedTitle, ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString());
        dialog.findViewById(R.id.btnYes).performClick();
        shadowOf(getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void bondedDevicesAreListedAndPickingAConnectedOneShowsItsLevelAndDisconnects() {
        TestHost.bluetoothOn();
        BluetoothDeviceActivity screen = openFromHome().get();

        View budsRow = row(screen, "Buds");
        assertEquals(BUDS, text(budsRow, R.id.deviceMAC));
        assertEquals(R.drawable.headphone_img, iconOf(budsRow));
        assertEquals("Connected", text(budsRow, R.id.tvConnectStatus));
        assertEquals("85 %", text(budsRow, R.id.txtBattery));
        View phoneRow = row(screen, "Phone");
        assertEquals(PHONE, text(phoneRow, R.id.deviceMAC));
        assertEquals(R.drawable.phone_img, iconOf(phoneRow));
        assertEquals("Not Connected", text(phoneRow, R.id.tvConnectStatus));
        assertEquals("N/A", text(phoneRow, R.id.txtBattery));
        Spinner spinner = screen.findViewById(R.id.spinnerDevices);
        // There are three entries for two bonded devices, so the spinner holds one entry beyond
        // the devices.
        assertEquals(3, spinner.getAdapter().getCount());

        pick(screen, "Buds");
        assertEquals("Buds", text(screen.getWindow().getDecorView(), R.id.txtName));
        assertEquals("Connected", text(screen.getWindow().getDecorView(), R.id.txtStatus));
        assertEquals("85 %", text(screen.getWindow().getDecorView(), R.id.txtLevel));
        View disconnect = screen.findViewById(R.id.txtConnect);
        // The disconnect control shows only for a connected device; the next test finds it hidden
        // for the phone.
        assertEquals(View.VISIBLE, disconnect.getVisibility());

        // Each request takes a fresh offer of the proxy.
        TestHost.offerProxies(headset);
        disconnect.performClick();
        clickYesOnLatestDialog("Confirmation !!!");
        // After Yes the link is down, and the detail panel follows: the status text changes and
        // the control hides.
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, headset.getConnectionState(buds));
        assertEquals("Not Connected", text(screen.getWindow().getDecorView(), R.id.txtStatus));
        assertEquals(View.GONE, disconnect.getVisibility());
    }

    @Test
    public void pickingADeviceThatIsNotConnectedOffersToConnectIt() {
        TestHost.bluetoothOn();
        BluetoothDeviceActivity screen = openFromHome().get();

        pick(screen, "Phone");
        assertEquals("Not Connected", text(screen.getWindow().getDecorView(), R.id.txtStatus));
        // For an unlinked device the control stays hidden, and a "Device Not Connected" dialog
        // offers the connect instead.
        assertEquals(View.GONE, screen.findViewById(R.id.txtConnect).getVisibility());

        TestHost.offerProxies(headset);
        // The connect runs as an AsyncTask: its background part runs here, its result on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        clickYesOnLatestDialog("Device Not Connected");
        // The background part ran inline and the idle inside clickYesOnLatestDialog delivered the
        // result, so both the link and its toast are in place.
        assertEquals(BluetoothProfile.STATE_CONNECTED, headset.getConnectionState(phone));
        assertEquals("Connected to A2DP Device", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theLastPickedDeviceAndItsLevelComeBackWhenTheScreenReopens() {
        TestHost.bluetoothOn();
        ActivityController<BluetoothDeviceActivity> first = openFromHome();
        pick(first.get(), "Buds");
        // With "service" off (the default) Bluetooth stays on and no status service starts.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertNull(shadowOf(app).getNextStartedService());
        // The first screen is fully destroyed, so the choice can only come back from what it
        // saved.
        first.pause().stop().destroy();

        BluetoothDeviceActivity screen = openFromHome().get();
        Spinner spinner = screen.findViewById(R.id.spinnerDevices);
        assertEquals("Buds", spinner.getSelectedItem());
        assertEquals("Buds", text(screen.getWindow().getDecorView(), R.id.txtName));
        assertEquals("85 %", text(screen.getWindow().getDecorView(), R.id.txtLevel));
    }

    @Test
    public void theRescanLoopStopsWhenTheScreenCloses() {
        TestHost.bluetoothOn();
        ActivityController<BluetoothDeviceActivity> screen = openFromHome();
        // updatePb starts the rescan that destroying the screen must stop.
        screen.get().updatePb();
        screen.pause().stop().destroy();
        // The list is emptied after destroy; six seconds of looper time would let any rescan still
        // scheduled refill it, so an empty list shows that the loop ended.
        screen.get().bluetoothModelList.clear();
        TestHost.idleSeconds(6);
        assertTrue(screen.get().bluetoothModelList.isEmpty());
    }

    @Test
    public void withBluetoothOffTheEnableDialogAsksToTurnItOn() {
        // Bluetooth is left off here, so opening the screen raises the enable dialog.
        BluetoothDeviceActivity screen = openFromHome().get();

        clickYesOnLatestDialog("Bluetooth Notification Service");
        Intent request = shadowOf(screen).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
    }

    @Test
    public void withTheServiceSettingOnTheScreenStartsTheServiceAndTheWidgetAlarm() {
        TestHost.bluetoothOn();
        // Set before opening, so the screen reads it during setup.
        BluetoothSharedPrefsUtils.Companion.setBooleanPreference(app, "service", true);
        openFromHome();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AppBluetoothService.class.getName(), started.getComponent().getClassName());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        // Exactly one alarm is scheduled. It repeats every 2 * 60 * 1000 = 120000 ms, that is
        // every two minutes, and delivers an intent with action "update".
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(2 * 60 * 1000, alarm.getIntervalMs());
        assertEquals("update", shadowOf(alarm.operation).getSavedIntent().getAction());
    }

    @Test
    public void rowControlsConnectDisconnectUnpairAndOpenDetails() {
        TestHost.bluetoothOn();
        BluetoothDeviceActivity screen = openFromHome().get();

        TestHost.offerProxies(headset);
        // A tap on the status of the unlinked phone connects it; the same tap on the linked buds
        // below disconnects them.
        row(screen, "Phone").findViewById(R.id.tvConnectStatus).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(BluetoothProfile.STATE_CONNECTED, headset.getConnectionState(phone));

        TestHost.offerProxies(headset);
        row(screen, "Buds").findViewById(R.id.tvConnectStatus).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, headset.getConnectionState(buds));

        // The details control passes the device's name, address, icon resource and level (85) as
        // extras.
        row(screen, "Buds").findViewById(R.id.change).performClick();
        Intent details = shadowOf(screen).getNextStartedActivity();
        assertEquals(DeviceBatteryInfoActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("Buds", details.getStringExtra("device_name"));
        assertEquals(BUDS, details.getStringExtra("device_address"));
        assertEquals(R.drawable.headphone_img, details.getIntExtra("ICON", 0));
        assertEquals(85, details.getIntExtra("device_battery_level", 0));
        // For a device that is not connected, the same control shows a dialog instead of the
        // detail screen.
        row(screen, "Phone").findViewById(R.id.change).performClick();
        assertEquals("Device Not Connected", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvTitle)).getText().toString());

        shadowOf(buds).setCreatedBond(true);
        row(screen, "Buds").findViewById(R.id.tvUnpair).performClick();
        clickYesOnLatestDialog("Unpair Device");
        // After confirming, buds loses its bond and its row, leaving the phone as the only item.
        assertEquals(BluetoothDevice.BOND_NONE, buds.getBondState());
        RecyclerView list = screen.findViewById(R.id.rvPairedDevice);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Phone", text(list.getChildAt(0), R.id.deviceName));
    }

    /**
     * Hands the reader a Levels collector and returns what it gathered right after the call, so
     * classic reads must report synchronously.
     */
    private static List<String> read(BluetoothDevice device) {
        TestHost.Levels levels = new TestHost.Levels();
        BluetoothDeviceActivity.getBattery_level(device, levels);
        return levels.got;
    }

    /**
     * LE levels arrive through the GATT link, so the values are collected through afterLink with
     * the link state to report.
     */
    private static List<String> readLe(BluetoothDevice device, int newState) {
        TestHost.Levels levels = new TestHost.Levels();
        BluetoothDeviceActivity.getBattery_level(device, levels);
        return levels.afterLink(device, newState);
    }

    @Test
    public void classicLevelComesFromTheHiddenGetterAndFailuresReportAnError() {
        // Levels arrive as strings: buds gives "85" and the phone "-1", while a null device
        // reports "error" instead of throwing.
        assertEquals(List.of("85"), read(buds));
        assertEquals(List.of("-1"), read(phone));
        assertEquals(List.of("error"), read(null));
    }

    @Test
    public void leLevelIsReadFromTheBatteryServiceAndFailuresReportAnError() {
        // 0x180F is the standard GATT Battery Service UUID, written in its 128-bit base form.
        String battery = "0000180f-0000-1000-8000-00805f9b34fb";
        assertEquals(List.of("85"), readLe(TestHost.leDevice("00:11:22:33:44:10", battery, 85), BluetoothProfile.STATE_CONNECTED));
        // A GATT server without the Battery Service.
        String heartRate = "0000180d-0000-1000-8000-00805f9b34fb";
        assertEquals(List.of("error"), readLe(TestHost.leDevice("00:11:22:33:44:11", heartRate, 85), BluetoothProfile.STATE_CONNECTED));
        // With the Battery Service present but the link ending disconnected, the read reports
        // "error".
        assertEquals(List.of("error"), readLe(TestHost.leDevice("00:11:22:33:44:12", battery, 85), BluetoothProfile.STATE_DISCONNECTED));
    }

    @Test
    public void connectionCheckOfHomeIsFalseWhereThisScreensCheckThrows() {
        assertTrue(HomeScreenActivity.Companion.isConnected(buds));
        assertTrue(BluetoothDeviceActivity.isConnected(buds));
        assertFalse(HomeScreenActivity.Companion.isConnected(phone));
        assertFalse(BluetoothDeviceActivity.isConnected(phone));
        assertFalse(HomeScreenActivity.Companion.isConnected(null));
        // For null, Home's check returns false while this screen's check throws
        // IllegalStateException; on real devices the two agree.
        assertThrows(IllegalStateException.class, () -> BluetoothDeviceActivity.isConnected(null));
    }
}
