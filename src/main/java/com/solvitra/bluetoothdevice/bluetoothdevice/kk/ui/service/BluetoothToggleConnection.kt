/*
 * Declares a single callback that receives a device wrapper to connect or disconnect.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.service

interface BluetoothToggleConnection {
    fun connectDisconnect(bluetoothDeviceDetails: BluetoothDeviceDetails)
}
