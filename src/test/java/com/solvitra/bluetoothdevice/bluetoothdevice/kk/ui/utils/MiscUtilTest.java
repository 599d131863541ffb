/*
 * Checks that MiscUtil.INSTANCE.getIcon maps a full Bluetooth device class to a drawable id. A
 * laptop, a smartphone, a wrist watch and headphones each get their own icon, and any other value
 * gets the headphone icon.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.utils;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothClass;

import com.solvitra.bluetoothdevice.batterylevel.kk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MiscUtilTest {

    @Test
    public void iconFollowsTheFullClassOfDeviceAndDefaultsToHeadphones() {
        // The argument is the full class constant, major and minor bits together, not the major
        // class alone.
        assertEquals(R.drawable.laptop_img, MiscUtil.INSTANCE.getIcon(BluetoothClass.Device.COMPUTER_LAPTOP));
        assertEquals(R.drawable.phone_img, MiscUtil.INSTANCE.getIcon(BluetoothClass.Device.PHONE_SMART));
        assertEquals(R.drawable.watch_img, MiscUtil.INSTANCE.getIcon(BluetoothClass.Device.WEARABLE_WRIST_WATCH));
        assertEquals(R.drawable.headphone_img, MiscUtil.INSTANCE.getIcon(BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES));
        // Classes outside the table, such as a keyboard or an unclassified device, get headphones.
        assertEquals(R.drawable.headphone_img, MiscUtil.INSTANCE.getIcon(BluetoothClass.Device.PERIPHERAL_KEYBOARD));
        // A major-class constant passed as a full class also falls back to headphones.
        assertEquals(R.drawable.headphone_img, MiscUtil.INSTANCE.getIcon(BluetoothClass.Device.Major.UNCATEGORIZED));
    }
}
