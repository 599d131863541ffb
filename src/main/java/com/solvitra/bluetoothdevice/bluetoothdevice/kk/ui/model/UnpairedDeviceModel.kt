/*
 * Records a device's name and address with the time it was unpaired.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.model

data class UnpairedDeviceModel (
    val name: String,
    val address: String,
    val unpairedAt: Long
)
