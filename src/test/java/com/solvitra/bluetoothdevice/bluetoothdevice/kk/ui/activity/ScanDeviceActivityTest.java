/*
 * Drives the scan screen as Home starts it and plays the Bluetooth stack by sending discovery
 * broadcasts to the application. The tests check several behaviours: discovery starts on open once
 * permissions are granted, and found devices are listed only once with bonded ones left out.
 * Pairing takes a device out of the list after the bond-state broadcast. The progress bar and
 * empty message follow discovery and the scan button. Missing permissions are requested before any
 * scan. A device's class picks its icon. Each broadcast is followed by idling the main looper, so
 * the screen's receiver has run before any assertion.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.activity;

import static android.os.Looper.getMainLooper;
import static com.solvitra.bluetoothdevice.bluetoothdevice.kk.TestHost.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.solvitra.bluetoothdevice.batterylevel.kk.R;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** A tall screen, so the list shows every found device without scrolling. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ScanDeviceActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same adapter the screen uses; the tests read isDiscovering() from it to see whether a
     * scan is running.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    /** Home's "Scan device" button, then the screen it starts. */
    private static ScanDeviceActivity openFromHome() {
        // The screen is built from the intent Home actually sent, so any extras Home adds are
        // present.
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        home.findViewById(R.id.btnScanDevice).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        ScanDeviceActivity screen = Robolectric.buildActivity(ScanDeviceActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return screen;
    }

    /** What the Bluetooth stack broadcasts while discovering. */
    private void broadcast(String action, BluetoothDevice device) {
        Intent intent = new Intent(action);
        // A null device is used for actions such as discovery finished, which carry no device
        // extra.
        if (device != null) {
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        }
        app.sendBroadcast(intent);
        shadowOf(getMainLooper()).idle();
    }

    /** The stack ends discovery, then says so. */
    private void discoveryFinished() {
        // Cancelling first keeps adapter.isDiscovering() in line with the broadcast that follows.
        adapter.cancelDiscovery();
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
    }

    private static View row(ScanDeviceActivity screen, String name) {
        // Finds the row by the device name it shows.
        return TestHost.row(screen.findViewById(R.id.rvDevices), name);
    }

    private static int iconOf(ScanDeviceActivity screen, String name) {
        // Gives the drawable resource id the row's icon was created from, for comparing against
        // R.drawable ids.
        return shadowOf(((ImageView) row(screen, name).findViewById(R.id.deviceIcon)).getDrawable()).getCreatedFromResId();
    }

    private static int rows(ScanDeviceActivity screen) {
        return ((RecyclerView) screen.findViewById(R.id.rvDevices)).getAdapter().getItemCount();
    }

    @Test
    public void scanListsNewDevicesOnceAndPairingMovesOneOutOfTheList() {
        TestHost.grantAllPermissions();
        TestHost.bluetoothOn();
        // This device is also broadcast as found below but must not show up as a row.
        BluetoothDevice bonded = TestHost.bondedDevice("00:11:22:33:44:01", "Buds", BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES, 85, true);
        BluetoothDevice speaker = TestHost.device("00:11:22:33:44:02", "Speaker", BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE);
        ScanDeviceActivity screen = openFromHome();
        assertTrue(adapter.isDiscovering());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.progressBar).getVisibility());

        // Speaker is found twice and Buds once, yet only one row results: a repeated find adds
        // nothing and the bonded device is left out.
        broadcast(BluetoothDevice.ACTION_FOUND, speaker);
        broadcast(BluetoothDevice.ACTION_FOUND, bonded);
        broadcast(BluetoothDevice.ACTION_FOUND, speaker);
        discoveryFinished();
        assertEquals(1, rows(screen));
        assertEquals("00:11:22:33:44:02", text(row(screen, "Speaker"), R.id.deviceAddress));
        assertEquals(R.drawable.speaker_img, iconOf(screen, "Speaker"));
        assertEquals(View.GONE, screen.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.tvNoDevices).getVisibility());

        // Makes the bond attempt on this device succeed, so answering Yes leaves it bonded.
        shadowOf(speaker).setCreatedBond(true);
        row(screen, "Speaker").findViewById(R.id.btnPair).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The message is read from the dialog's decor view and names the device.
        assertEquals("Do you want to pair with Speaker?", text(dialog.getWindow().getDecorView(), R.id.tvConfirmMessage));
        dialog.findViewById(R.id.btnYes).performClick();
        assertEquals(BluetoothDevice.BOND_BONDED, speaker.getBondState());
        // After the bond-state broadcast, the now-bonded device is gone from the list.
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, speaker);
        assertEquals(0, rows(screen));
    }

    @Test
    public void progressAndEmptyStateFollowDiscoveryAndTheScanButtonStopsAndRestarts() {
        TestHost.grantAllPermissions();
        TestHost.bluetoothOn();
        ScanDeviceActivity screen = openFromHome();
        View progress = screen.findViewById(R.id.progressBar);
        View empty = screen.findViewById(R.id.tvNoDevices);

        // With nothing found, finishing discovery hides the progress bar and shows the empty
        // message.
        discoveryFinished();
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.VISIBLE, empty.getVisibility());

        // The scan button toggles: the first click restarts discovery and shows progress, and a
        // second click while discovering cancels it and hides progress.
        screen.findViewById(R.id.btnScan).performClick();
        assertTrue(adapter.isDiscovering());
        assertEquals(View.VISIBLE, progress.getVisibility());

        screen.findViewById(R.id.btnScan).performClick();
        assertFalse(adapter.isDiscovering());
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void missingPermissionsAreRequestedAndTheScanStartsOnceGranted() {
        // Permissions are not granted here, so the screen opens without them and must not start
        // discovery.
        TestHost.bluetoothOn();
        ScanDeviceActivity screen = openFromHome();
        assertFalse(adapter.isDiscovering());

        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // assertArrayEquals also checks order: scan permission first, then connect.
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT},
                request.requestedPermissions);

        shadowOf(app).grantPermissions(request.requestedPermissions);
        // The grants are set on the app first, and then the result callback is called directly
        // with both granted, which starts the scan.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(adapter.isDiscovering());
    }

    @Test
    public void iconFollowsTheMajorClassAndForAudioTheFullClass() {
        TestHost.grantAllPermissions();
        TestHost.bluetoothOn();
        ScanDeviceActivity screen = openFromHome();
        // Each pair is a class of device and its expected icon. Audio classes map by full class,
        // so headphones, loudspeaker, headset and gaming toy differ. Car audio shares the
        // loudspeaker icon, and a wrist watch gets the earbuds icon.
        int[][] classesAndIcons = {
                {BluetoothClass.Device.COMPUTER_LAPTOP, R.drawable.laptop_img},
                {BluetoothClass.Device.PHONE_SMART, R.drawable.phone_img},
                {BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES, R.drawable.headphone_img},
                {BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER, R.drawable.bluetooth_recorder_icn},
                {BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET, R.drawable.earbuds_img},
                {BluetoothClass.Device.AUDIO_VIDEO_VIDEO_GAMING_TOY, R.drawable.game_img},
                {BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO, R.drawable.bluetooth_recorder_icn},
                {BluetoothClass.Device.Major.UNCATEGORIZED, R.drawable.unknown_device},
                {BluetoothClass.Device.WEARABLE_WRIST_WATCH, R.drawable.earbuds_img},
        };
        for (int i = 0; i < classesAndIcons.length; i++) {
            // Addresses end in 10 through 18, so the table must stay under ten entries for every
            // address to stay two hex digits and unique.
            broadcast(BluetoothDevice.ACTION_FOUND, TestHost.device("00:11:22:33:55:1" + i, "Device " + i, classesAndIcons[i][0]));
        }
        // A device that reports no class of device.
        BluetoothDevice classless = adapter.getRemoteDevice("00:11:22:33:55:20");
        shadowOf(classless).setName("Classless");
        broadcast(BluetoothDevice.ACTION_FOUND, classless);

        for (int i = 0; i < classesAndIcons.length; i++) {
            assertEquals("Device " + i, classesAndIcons[i][1], iconOf(screen, "Device " + i));
        }
        assertEquals(R.drawable.earbuds_img, iconOf(screen, "Classless"));
    }
}
