package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.activity

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.solvitra.bluetoothdevice.batterylevel.kk.R
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ACApplication
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.notification.BluetoothMyNotification
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.utils.BatteryLevelCallback

/**
 * The home screen: one button per screen of the app. It also holds what the other parts share:
 * the status notification, the connection check and the battery level reader.
 */
class HomeScreenActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme()
        btMyNotification = BluetoothMyNotification(applicationContext)

        open(R.id.btnConnectedDevice, BluetoothDeviceActivity::class.java)
        open(R.id.btnPairDevice, BluetoothPairDeviceActivity::class.java)
        open(R.id.btnScanDevice, ScanDeviceActivity::class.java)
        open(R.id.btnHistory, HistoryActivity::class.java)
        open(R.id.btnAppGuide, AppGuideActivity::class.java)
        open(R.id.btnSettings, SettingsActivity::class.java)
    }

    private fun setTheme() {
        if (ACApplication.getBoolean("DARKMODE", false)) {
            Log.d("SettingsActivity", "Applying Dark Theme")
            setTheme(R.style.NightMode)
            setContentView(R.layout.activity_home_screen_dark)
        } else {
            Log.d("SettingsActivity", "Applying Light Theme")
            setTheme(R.style.AppTheme_Light)
            setContentView(R.layout.activity_home_screen)
        }
    }

    private fun open(buttonId: Int, screen: Class<*>) {
        findViewById<View>(buttonId).setOnClickListener {
            startActivity(Intent(this, screen))
        }
    }

    companion object {
        /**
         * The status notification that the screens, the service and the receiver update. Set when
         * the home screen or the service starts.
         */
        var btMyNotification: BluetoothMyNotification? = null

        /**
         * The device's hidden isConnected, by reflection. A null device or a failed call counts as
         * not connected.
         */
        fun isConnected(device: BluetoothDevice?): Boolean {
            if (device == null) return false
            return try {
                device.javaClass.getMethod("isConnected").invoke(device) as Boolean
            } catch (e: Exception) {
                false
            }
        }

        /**
         * Reads the device's level with BluetoothDeviceActivity's reader: GATT Battery Service for
         * LE devices, the hidden getBatteryLevel for classic ones.
         */
        fun getBatteryLevel(device: BluetoothDevice, context: Context, callback: BatteryLevelCallback) {
            BluetoothDeviceActivity.getBattery_level(device, callback)
        }
    }
}
