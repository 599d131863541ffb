package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.utils

import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.model.BluetoothDevices

object MiscUtil {

    /**
     * The icon for a Bluetooth class of device (major and minor bits together), as the device
     * list model draws it.
     */
    fun getIcon(deviceClass: Int): Int {
        return BluetoothDevices(null, "", 0, deviceClass).image
    }
}
