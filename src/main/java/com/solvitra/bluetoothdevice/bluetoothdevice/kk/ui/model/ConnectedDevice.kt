/*
 * A connected device's fixed identity and connection time, with a mutable battery level and
 * connection flag.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.model

data class ConnectedDevice(
    val deviceName: String,
    val deviceAddress: String,
    var batteryLevel: Int,
    var isConnected: Boolean,
    val connectionTime: Long,
)
