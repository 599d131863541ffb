package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.BluetoothConnection

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.util.Log

/**
 * Connects and disconnects a device's headset (BluetoothProfile.HEADSET = 1) and media
 * (BluetoothProfile.A2DP = 2) links through the profile proxies, whose connect and disconnect
 * methods are hidden and so are called by reflection.
 */
class BluetoothConnectDisconnect(private val context: Context) {

    /**
     * Toggles [profile] for the device at [address]: a device connected on it is disconnected, any
     * other is connected. Returns whether the request went out, that is whether the profile proxy
     * could be asked for; the proxy answers asynchronously.
     */
    fun manageConnection(profile: Int, address: String): Boolean {
        return withProxy(profile, address) { proxy, device ->
            val connected = proxy.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED
            invoke(proxy, if (connected) "disconnect" else "connect", device)
        }
    }

    /**
     * Completes a connect begun on [profile] with the media link: after a headset connect the
     * device's A2DP profile is connected too (never disconnected here).
     */
    fun completeConnection(profile: Int, address: String) {
        if (profile == BluetoothProfile.A2DP) return
        withProxy(BluetoothProfile.A2DP, address) { proxy, device ->
            if (proxy.getConnectionState(device) != BluetoothProfile.STATE_CONNECTED) {
                invoke(proxy, "connect", device)
            }
        }
    }

    private fun withProxy(profile: Int, address: String, action: (BluetoothProfile, BluetoothDevice) -> Unit): Boolean {
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return false
        return try {
            val device = adapter.getRemoteDevice(address)
            adapter.getProfileProxy(context, object : BluetoothProfile.ServiceListener {
                override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
                    action(proxy, device)
                    adapter.closeProfileProxy(profile, proxy)
                }

                override fun onServiceDisconnected(profile: Int) {}
            }, profile)
        } catch (e: Exception) {
            // An invalid address or a missing permission: nothing was sent.
            Log.e("BluetoothConnect", "Profile $profile request failed: ${e.message}")
            false
        }
    }

    private fun invoke(proxy: BluetoothProfile, method: String, device: BluetoothDevice) {
        try {
            proxy.javaClass.getMethod(method, BluetoothDevice::class.java).invoke(proxy, device)
        } catch (e: Exception) {
            Log.e("BluetoothConnect", "$method failed for ${device.address}: ${e.message}")
        }
    }
}
