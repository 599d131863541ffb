/*
 * Checks whether a Bluetooth device can be connected and, if every check passes, passes its
 * address to BluetoothConnectDisconnect under the headset profile. connectToDevice checks in a
 * fixed order: adapter present, adapter enabled, device non-null, device bonded. The first check
 * that fails shows a short toast and returns. Any exception from the connection calls is caught
 * and shown as a long toast.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.BluetoothConnection

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.widget.Toast

class BluetoothConnectionManager(private val context: Context) {

    /**
     * Null on hardware without Bluetooth; it is read once at construction, so every later check
     * sees this same value.
     */
    private val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()

    // Function to connect to a Bluetooth device
    fun connectToDevice(device: BluetoothDevice?) {
        if (bluetoothAdapter == null) {
            // Bluetooth is not supported
            Toast.makeText(context, "Bluetooth is not supported on this device", Toast.LENGTH_SHORT)
                .show()
            return
        }

        if (!bluetoothAdapter.isEnabled) {
            // Bluetooth is not enabled
            Toast.makeText(context, "Please enable Bluetooth", Toast.LENGTH_SHORT).show()
            return
        }

        if (device == null) {
            Toast.makeText(context, "Can't connect to Device", Toast.LENGTH_SHORT).show()
            return
        }

        if (!isDevicePaired(device)) {
            Toast.makeText(context, "Device is not paired. Please pair it first.", Toast.LENGTH_SHORT).show()
            return
        }
        try {
            // Connect to the device using your connection manager
            val connectionManager = BluetoothConnectDisconnect(context)
            // manageConnection runs before completeConnection, both with the same profile and
            // address; the toast below only reports that the attempt started.
            connectionManager.manageConnection(BluetoothProfile.HEADSET, device.address)
            connectionManager.completeConnection(BluetoothProfile.HEADSET, device.address)
            Toast.makeText(context, "Connecting to ${device.name}...", Toast.LENGTH_SHORT).show()
        }catch (e:Exception){
            Toast.makeText(context, "Failed to connect: ${e.message}", Toast.LENGTH_LONG).show()
        }

    }

    /**
     * Matches by hardware address string, not object identity; a null bonded set counts as not
     * paired.
     */
    private fun isDevicePaired(device: BluetoothDevice): Boolean {
        val pairedDevices = bluetoothAdapter?.bondedDevices
        return pairedDevices?.any { it.address == device.address } ?: false
    }
}
