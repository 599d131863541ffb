package com.solvitra.bluetoothdevice.bluetoothdevice.kk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solvitra.bluetoothdevice.batterylevel.kk.R;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.activity.HomeScreenActivity;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.utils.BatteryLevelCallback;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/** Test set-up that plays the host: granted permissions and the Bluetooth stack's devices. */
public final class TestHost {

    private TestHost() {
    }

    /** Everything the launcher and the Bluetooth screens check for. */
    public static void grantAllPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Bluetooth is off in a new host. */
    public static void bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** A remote device with a class of device, as a scan or the bonded list reports it. */
    public static BluetoothDevice device(String address, String name, int deviceClass) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class, ClassParameter.from(int.class, deviceClass)));
        return device;
    }

    /** A classic device bonded to the default adapter, with its level and connection state. */
    public static BluetoothDevice bondedDevice(String address, String name, int deviceClass, int batteryLevel, boolean connected) {
        BluetoothDevice device = device(address, name, deviceClass);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setBondState(BluetoothDevice.BOND_BONDED);
        shadow.setBatteryLevel(batteryLevel);
        shadow.setConnected(connected);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        return device;
    }

    /**
     * Where the background parts start: Bluetooth on, no status notification yet, and a connected
     * "Headset" at 57 % that the connected-device screen saved as the picked device.
     */
    public static BluetoothDevice pickedHeadset() {
        HomeScreenActivity.Companion.setBtMyNotification(null);
        grantAllPermissions();
        bluetoothOn();
        BluetoothDevice headset = bondedDevice("00:11:22:33:44:55", "Headset",
                BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET, 57, true);
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit()
                .putString("selectedDeviceName", "Headset")
                .putString("selectedDeviceAddress", headset.getAddress())
                .apply();
        return headset;
    }

    /** An LE device whose GATT server offers the service serviceUuid with a Battery Level of level, once connected. */
    public static BluetoothDevice leDevice(String address, String serviceUuid, int level) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.setValue(new byte[]{(byte) level});
        service.addCharacteristic(characteristic);
        BluetoothDevice device = device(address, "Band", BluetoothClass.Device.WEARABLE_WRIST_WATCH);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(gatt -> shadowOf(gatt).addDiscoverableService(service));
        return device;
    }

    /** Records what a level reader reports, in order. */
    public static final class Levels implements BatteryLevelCallback {
        public final List<String> got = new ArrayList<>();

        @Override
        public void onBatteryLevelReceived(int batteryLevel) {
            got.add(String.valueOf(batteryLevel));
        }

        @Override
        public void onBatteryLevelError() {
            got.add("error");
        }

        /** What an LE read answered once the link reached newState; each read closes its GATT client then. */
        public List<String> afterLink(BluetoothDevice device, int newState) {
            shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, newState);
            ShadowLooper.idleMainLooper();
            assertTrue(shadowOf(shadowOf(device).getBluetoothGatts().get(0)).isClosed());
            return got;
        }
    }

    /** The system hands out a proxy per request; BluetoothConnectDisconnect closes each after use. */
    public static void offerProxies(BluetoothHeadset headset) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, headset);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.A2DP, Shadow.newInstanceOf(BluetoothA2dp.class));
    }

    /** Installed from Google Play: ACApplication records the installer as the app starts. */
    public static void installedFromPlayStore() {
        ACApplication app = (ACApplication) RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), "com.android.vending", "com.android.vending");
        app.onCreate();
    }

    public static void idleSeconds(long seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The list row that shows this device name. */
    public static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(text(row, R.id.deviceName))) {
                return row;
            }
        }
        throw new AssertionError("no row for " + name);
    }

    /** The button with this text in a dialog. */
    public static Button button(Dialog dialog, String text) {
        ArrayList<View> views = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : views) {
            if (view instanceof Button) {
                return (Button) view;
            }
        }
        throw new AssertionError("no " + text + " button");
    }
}
