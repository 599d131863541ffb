package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.service

/**
 * Failure codes passed to mayBeFailureMgmt are never zero.
 */
internal interface BluetoothConnectCallback {
    fun connect1(device: BluetoothDeviceDetails,code: Int)
    fun mayBeFailureMgmt(device: BluetoothDeviceDetails,code: Int)
    fun sendProgress(device: BluetoothDeviceDetails,progress: Int)
    fun someMethod(device: BluetoothDeviceDetails)
}
