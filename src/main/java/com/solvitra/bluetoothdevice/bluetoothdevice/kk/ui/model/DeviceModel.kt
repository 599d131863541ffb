/*
 * Name and address, with a battery level that defaults to null and a connection flag that defaults
 * to false.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.model

data class DeviceModel(
    val name: String,
    val address: String,
    var batteryLevel: Int? = null,
    var isConnected: Boolean = false
)
