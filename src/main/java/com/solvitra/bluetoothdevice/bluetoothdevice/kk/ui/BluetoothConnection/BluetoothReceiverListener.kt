/*
 * Declares two no-argument callbacks that every implementer must supply.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.BluetoothConnection

interface BluetoothReceiverListener {
    fun updatePb()
    fun connects()
}
