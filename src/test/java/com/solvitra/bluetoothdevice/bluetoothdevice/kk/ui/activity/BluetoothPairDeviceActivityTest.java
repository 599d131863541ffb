/*
 * Exercises BluetoothPairDeviceActivity, opened from Home's "Pair device" button, with the same
 * bonded buds and phone as the device screen test: buds are on a headset proxy and the phone is
 * unlinked. Clicks go through helpers that idle the main looper afterwards, so dialogs and list
 * changes are in place before the checks. The tests cover row contents, connecting and
 * disconnecting through the proxies, and unpairing with the list shifting up. They also cover the
 * detail screen or its explanation, refresh, the Bluetooth settings and scan buttons, the empty
 * list without BLUETOOTH_CONNECT, the rescan loop ending with the screen, and the static level
 * reader for classic and LE devices.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.activity;

import static android.os.Looper.getMainLooper;
import static com.solvitra.bluetoothdevice.bluetoothdevice.kk.TestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.solvitra.bluetoothdevice.batterylevel.kk.R;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** A tall screen, so the list shows every row without scrolling. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class BluetoothPairDeviceActivityTest {

    private static final String BUDS = "00:11:22:33:44:01";
    private static final String PHONE = "00:11:22:33:44:02";

    private BluetoothDevice buds;
    private BluetoothDevice phone;
    private BluetoothHeadset headset;

    @Before
    public void setUp() {
        TestHost.grantAllPermissions();
        TestHost.bluetoothOn();
        // The 85 given here appears later as "85 %" in the row and as "85" from the classic
        // reader; the phone's -1 reads back as "-1".
        buds = TestHost.bondedDevice(BUDS, "Buds", BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES, 85, true);
        phone = TestHost.bondedDevice(PHONE, "Phone", BluetoothClass.Device.PHONE_SMART, -1, false);
        headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        // Only buds is listed on the headset proxy, so only its row reads "Device Connected".
        shadowOf(headset).addConnectedDevice(buds);
    }

    /** Home's "Pair device" button, then the screen it starts. Rows rescan every 5 s: only run what is due now. */
    private static BluetoothPairDeviceActivity openFromHome() {
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        home.findViewById(R.id.btnPairDevice).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        // Only the activity is kept, because these tests never drive its lifecycle further.
        BluetoothPairDeviceActivity screen = Robolectric.buildActivity(BluetoothPairDeviceActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return screen;
    }

    private static View row(BluetoothPairDeviceActivity screen, String name) {
        return TestHost.row(screen.findViewById(R.id.rvPairedDevice), name);
    }

    private static void click(View view) {
        view.performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static void clickYesOnLatestDialog(String expectedTitle) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The title is read from the dialog's decor view, so Yes goes to the intended dialog.
        assertEquals(expectedTitle, text(dialog.getWindow().getDecorView(), R.id.tvTitle));
        click(dialog.findViewById(R.id.btnYes));
    }

    @Test
    public void rowsShowEachPairedDeviceAndConnectOrDisconnectThroughTheProxies() {
        BluetoothPairDeviceActivity screen = openFromHome();

        View budsRow = row(screen, "Buds");
        assertEquals(BUDS, text(budsRow, R.id.deviceMAC));
        assertEquals(R.drawable.headphone_img,
                shadowOf(((ImageView) budsRow.findViewById(R.id.bluetoothDeviceType)).getDrawable()).getCreatedFromResId());
        // This screen labels a linked device "Device Connected", unlike the device screen's
        // "Connected".
        assertEquals("Device Connected", text(budsRow, R.id.tvConnectStatus));
        assertEquals("85 %", text(budsRow, R.id.txtBattery));
        assertEquals("Not Connected", text(row(screen, "Phone"), R.id.tvConnectStatus));

        // Each request needs the proxy offered again.
        TestHost.offerProxies(headset);
        click(row(screen, "Phone").findViewById(R.id.tvConnectStatus));
        assertEquals(BluetoothProfile.STATE_CONNECTED, headset.getConnectionState(phone));

        TestHost.offerProxies(headset);
        click(row(screen, "Buds").findViewById(R.id.tvConnectStatus));
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, headset.getConnectionState(buds));

        // Once its link is gone, a tap on its status row connects it again.
        shadowOf(buds).setConnected(false);
        // Refresh rebuilds the rows from the new link state, so buds now show as unlinked.
        click(screen.findViewById(R.id.iv_refresh));
        // No idle follows this click, so the label becomes "Connected" within the click handler
        // itself.
        row(screen, "Buds").findViewById(R.id.tvConnectStatus).performClick();
        assertEquals("Connected", text(row(screen, "Buds"), R.id.tvConnectStatus));
    }

    @Test
    public void unpairAsksThenRemovesTheBondAndTheRow() {
        BluetoothPairDeviceActivity screen = openFromHome();
        shadowOf(buds).setCreatedBond(true);

        click(row(screen, "Buds").findViewById(R.id.tvUnpair));
        clickYesOnLatestDialog("Unpair Device");

        // Confirming removes the bond and the row, leaving the phone as the single item at the
        // top.
        assertEquals(BluetoothDevice.BOND_NONE, buds.getBondState());
        RecyclerView list = screen.findViewById(R.id.rvPairedDevice);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Phone", text(list.getChildAt(0), R.id.deviceName));

        // The row that moved up unpairs its own device.
        shadowOf(phone).setCreatedBond(true);
        click(row(screen, "Phone").findViewById(R.id.tvUnpair));
        clickYesOnLatestDialog("Unpair Device");
        assertEquals(BluetoothDevice.BOND_NONE, phone.getBondState());
    }

    @Test
    public void detailsOpenTheBatteryInfoOfAConnectedDeviceAndExplainOtherwise() {
        BluetoothPairDeviceActivity screen = openFromHome();

        click(row(screen, "Buds").findViewById(R.id.change));
        Intent details = shadowOf(screen).getNextStartedActivity();
        assertEquals(DeviceBatteryInfoActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("Buds", details.getStringExtra("device_name"));
        assertEquals(BUDS, details.getStringExtra("device_address"));
        assertEquals(R.drawable.headphone_img, details.getIntExtra("ICON", 0));
        // 85 is the level buds was bonded with in setUp.
        assertEquals(85, details.getIntExtra("device_battery_level", 0));

        click(row(screen, "Phone").findViewById(R.id.change));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Device Not Connected", text(dialog.getWindow().getDecorView(), R.id.tvTitle));
        // The explanation dialog hides its No button, and no detail screen is started.
        assertEquals(View.GONE, dialog.findViewById(R.id.btnNo).getVisibility());
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void refreshBluetoothSettingsAndTheScanButtonWork() {
        BluetoothPairDeviceActivity screen = openFromHome();

        // The laptop is bonded after the screen has loaded, so it appears only once refresh
        // rebuilds the list, carrying the laptop icon.
        TestHost.bondedDevice("00:11:22:33:44:03", "Laptop", BluetoothClass.Device.COMPUTER_LAPTOP, -1, false);
        click(screen.findViewById(R.id.iv_refresh));
        assertEquals(R.drawable.laptop_img,
                shadowOf(((ImageView) row(screen, "Laptop").findViewById(R.id.bluetoothDeviceType)).getDrawable()).getCreatedFromResId());

        click(screen.findViewById(R.id.iv_search));
        // The search button first shows a dialog, and its Okay opens the system Bluetooth
        // settings.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btnOkay));
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());

        click(screen.findViewById(R.id.fab));
        assertEquals(ScanDeviceActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // Without BLUETOOTH_CONNECT, a refresh leaves the list with no rows.
        shadowOf(screen.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        click(screen.findViewById(R.id.iv_refresh));
        assertEquals(0, ((RecyclerView) screen.findViewById(R.id.rvPairedDevice)).getChildCount());
    }

    @Test
    public void theRescanLoopStopsWhenTheScreenCloses() {
        ActivityController<BluetoothPairDeviceActivity> screen = Robolectric.buildActivity(BluetoothPairDeviceActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        screen.pause().stop().destroy();
        screen.get().bluetoothModelList.clear();
        // Six seconds exceed the five-second rescan period, so a rescan still scheduled after
        // destroy would have refilled the cleared list.
        TestHost.idleSeconds(6);
        assertTrue(screen.get().bluetoothModelList.isEmpty());
    }

    /** Reads an LE device whose GATT server offers the given service, once the link reaches newState. */
    private static List<String> readLe(String address, String serviceUuid, int newState) {
        // Every LE device here reports 60, so a reading of "60" can only come from the Battery
        // Service read.
        BluetoothDevice device = TestHost.leDevice(address, serviceUuid, 60);
        TestHost.Levels levels = new TestHost.Levels();
        BluetoothPairDeviceActivity.getBattery_level(device, levels);
        return levels.afterLink(device, newState);
    }

    @Test
    public void levelReaderUsesTheHiddenGetterForClassicAndTheBatteryServiceForLe() {
        TestHost.Levels classic = new TestHost.Levels();
        BluetoothPairDeviceActivity.getBattery_level(buds, classic);
        BluetoothPairDeviceActivity.getBattery_level(phone, classic);
        // One collector gathers both reads in call order: "85" for buds, then "-1" for the phone.
        assertEquals(List.of("85", "-1"), classic.got);

        String battery = "0000180f-0000-1000-8000-00805f9b34fb";
        assertEquals(List.of("60"), readLe("00:11:22:33:44:10", battery, BluetoothProfile.STATE_CONNECTED));
        // A GATT server offering only 0x180D, without the Battery Service, gives "error", and so
        // does a link that ends disconnected.
        assertEquals(List.of("error"), readLe("00:11:22:33:44:11", "0000180d-0000-1000-8000-00805f9b34fb", BluetoothProfile.STATE_CONNECTED));
        assertEquals(List.of("error"), readLe("00:11:22:33:44:12", battery, BluetoothProfile.STATE_DISCONNECTED));
    }
}
