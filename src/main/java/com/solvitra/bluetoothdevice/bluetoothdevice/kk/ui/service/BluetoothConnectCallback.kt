package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.service

/**
 * Failure codes passed to onFailure are never zero.
 */
internal interface BluetoothConnectCallback {
    fun onConnected(device: BluetoothDeviceDetails,code: Int)
    fun onFailure(device: BluetoothDeviceDetails,code: Int)
    fun sendProgress(device: BluetoothDeviceDetails,progress: Int)
    fun onSessionClosed(device: BluetoothDeviceDetails)
}
