package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.service

import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.IBinder
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.activity.BluetoothDeviceActivity
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.utils.BatteryLevelCallback
import java.util.UUID

/**
 * Reads the selected device's ("MyPrefs" selectedDeviceAddress) battery level: it runs a
 * hands-free session with the device, then reads the level, and broadcasts "com.battery.Level"
 * within the app, with "progress" while the session runs (-1 when it fails) and "level" at the end.
 * The receivers stop it once a level has arrived.
 */
class BluetoothBatteryLevelService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val address = getSharedPreferences("MyPrefs", MODE_PRIVATE).getString("selectedDeviceAddress", null)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (address == null || adapter == null || !adapter.isEnabled) {
            stopSelf()
            return START_NOT_STICKY
        }
        BluetoothConnectionManagerBluetooth(this, object : BluetoothConnectCallback {
            override fun onConnected(device: BluetoothDeviceDetails, code: Int) = sendLevel(device)
            override fun onFailure(device: BluetoothDeviceDetails, code: Int) = broadcast("progress", -1)
            override fun sendProgress(device: BluetoothDeviceDetails, progress: Int) = broadcast("progress", progress)
            override fun onSessionClosed(device: BluetoothDeviceDetails) = sendLevel(device)
        }, true).connectDisconnect(BluetoothDeviceDetails(adapter.getRemoteDevice(address)))
        return START_NOT_STICKY
    }

    private fun sendLevel(device: BluetoothDeviceDetails) {
        BluetoothDeviceActivity.getBattery_level(device.device, object : BatteryLevelCallback {
            override fun onBatteryLevelReceived(batteryLevel: Int) = broadcast("level", batteryLevel)
            override fun onBatteryLevelError() = broadcast("progress", -1)
        })
    }

    private fun broadcast(name: String, value: Int) {
        sendBroadcast(Intent("com.battery.Level").setPackage(packageName).putExtra(name, value))
    }

    companion object {
        /** Hands-free profile (0x111E): the RFCOMM service the battery session connects to. */
        @JvmField
        val HANDS_FREE_UUID: UUID = UUID.fromString("0000111e-0000-1000-8000-00805f9b34fb")

        /** GATT Battery Service (0x180F). */
        @JvmField
        val BATTERY_SERVICE_UUID: UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")

        /** GATT Battery Level characteristic (0x2A19). */
        @JvmField
        val BATTERY_LEVEL_UUID: UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")
    }
}
