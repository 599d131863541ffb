/*
 * Listener contract for discovery start, each found device, discovery end, pairing end, Bluetooth
 * turning on and status changes, plus receiving a BluetoothController.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.utils

import android.bluetooth.BluetoothDevice

interface BluetoothDiscoveryDeviceListener {
    fun onDeviceDiscoveryStarted()
    fun setBluetoothController(controller: BluetoothController)
    fun onDeviceDiscovered(device: BluetoothDevice)
    fun onDeviceDiscoveryEnd()
    fun onBluetoothTurningOn()
    fun onDevicePairingEnded()
    fun onBluetoothStatusChanged()
}
