/*
 * Callback pair that reports either a received battery level or a failure.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.utils

interface BatteryLevelCallback {
    fun onBatteryLevelError()
    fun onBatteryLevelReceived(batteryLevel: Int)
}
