/*
 * Pairs a device's nullable name and address with its pairing state and optional platform handle.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.model

import android.bluetooth.BluetoothDevice

data class BluetoothDeviceModel(
    val deviceName: String?,
    val deviceAddress: String,
    val isPaired: Boolean,
    val bluetoothDevice: BluetoothDevice?
)
