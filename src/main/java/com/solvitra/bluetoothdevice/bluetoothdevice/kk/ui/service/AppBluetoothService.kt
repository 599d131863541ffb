package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.service

import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import androidx.core.content.ContextCompat
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.activity.HomeScreenActivity
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.utils.BatteryLevelCallback
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.notification.BluetoothMyNotification
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.receiver.BluetoothAlarmReceiver
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.utils.BluetoothSharedPrefsUtils

/**
 * The battery notification service: runs in the foreground with the status notification (id 1),
 * keeps a BluetoothAlarmReceiver registered for connects, disconnects and level broadcasts, and
 * starts the level service for the selected device. Runs only while the "service" setting is on.
 */
class AppBluetoothService : Service() {
    private var receiver: BluetoothAlarmReceiver? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val notification = BluetoothMyNotification(this)
        HomeScreenActivity.btMyNotification = notification
        startForeground(1, notification.builder.build())

        val filter = IntentFilter()
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        filter.addAction("com.battery.Level")
        receiver = BluetoothAlarmReceiver()
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!BluetoothSharedPrefsUtils.getBooleanPreference(this, "service", false)) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        val prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE)
        val deviceName = prefs.getString("selectedDeviceName", null)
        val deviceAddress = prefs.getString("selectedDeviceAddress", null)
        if (deviceName != null && deviceAddress != null) {
            // The status shows the level that the device reports, "N/A" only when none is read.
            var level = -1
            fun show() = HomeScreenActivity.btMyNotification?.updateStatus(deviceName, if (level >= 0) "$level%" else "N/A")
            BluetoothAdapter.getDefaultAdapter()?.getRemoteDevice(deviceAddress)?.let { device ->
                HomeScreenActivity.getBatteryLevel(device, this, object : BatteryLevelCallback {
                    override fun onBatteryLevelReceived(batteryLevel: Int) {
                        level = batteryLevel
                        show()
                    }

                    // An LE device also reports an error when it disconnects after a read; the
                    // level read stays.
                    override fun onBatteryLevelError() {
                        show()
                    }
                })
            }
            startService(Intent(this, BluetoothBatteryLevelService::class.java))
        }
        return START_STICKY
    }

    override fun onDestroy() {
        try {
            unregisterReceiver(receiver)
        } catch (e: IllegalArgumentException) {
            // The receiver unregisters itself once a level has arrived.
        }
        stopService(Intent(this, BluetoothBatteryLevelService::class.java))
        super.onDestroy()
    }
}
