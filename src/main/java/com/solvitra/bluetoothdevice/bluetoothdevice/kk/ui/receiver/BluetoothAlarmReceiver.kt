/*
 * Keeps a home-screen widget and a status notification in step with the battery level of a
 * Bluetooth device chosen in the "MyPrefs" preferences. Each broadcast first builds a fresh
 * RemoteViews and a snapshot of connected devices, made of GATT connections plus bonded devices
 * judged connected. It then branches on the action: "update" and ACL connect or disconnect events
 * fetch or clear the selected device's level, and any other action reads level and progress
 * extras. Results reach the screen through updateAppWidget for BluetoothUpdatingWidget and through
 * the notification object held by HomeScreenActivity. The view, the connected list and the
 * last-drawn name and level are instance state that onReceive sets before any helper uses them;
 * some paths stop BluetoothBatteryLevelService and unregister this receiver once a level is shown.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.receiver

import android.Manifest
import android.annotation.SuppressLint
import android.app.ActivityManager
import android.appwidget.AppWidgetManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import com.solvitra.bluetoothdevice.batterylevel.kk.R
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ACApplication
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.activity.BluetoothDeviceActivity
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.activity.HomeScreenActivity
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.notification.BluetoothMyNotification
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.service.BluetoothBatteryLevelService
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.utils.BatteryLevelCallback
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.utils.BluetoothSharedPrefsUtils
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.widget.BluetoothUpdatingWidget

/**
 * Lint's permission warnings are off for the whole class; the only runtime check is the
 * BLUETOOTH_CONNECT test in onReceive on Android 12 and later, and it runs after the GATT
 * connected devices have already been queried.
 */
@SuppressLint("MissingPermission")
class BluetoothAlarmReceiver : BroadcastReceiver() {
    /**
     * Rebuilt from widget_broadcast at the start of every onReceive, so each broadcast starts from
     * a blank layout; helpers edit it and push the whole set of changes with updateAppWidget.
     */
    var view: RemoteViews? = null
    private var flag: Boolean = false
    private var flag2: Boolean = false
    /**
     * Snapshot of devices found connected during the latest onReceive; handleBatteryLevelUpdate
     * reads its first entry for the name and the stored-level redraw.
     */
    private var connected: MutableList<BluetoothDevice> = mutableListOf()
    /**
     * Together with lastBatteryLevel, records what updateWidgetStatus last drew; null with -1
     * means nothing drawn yet, so the first call is never skipped.
     */
    private var lastDeviceName: String? = null
    private var lastBatteryLevel: Int = -1
    override fun onReceive(context: Context, intent: Intent) {
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        // With Bluetooth off the broadcast is ignored and the widget keeps whatever it last
        // showed.
        if (!bluetoothAdapter.isEnabled) return

        view = RemoteViews(context.packageName, R.layout.widget_broadcast)

        // The selected device is kept as a name plus an address; both must be present for any
        // branch to look it up, and only the address is used for the lookup.
        val sharedPreferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        val deviceName = sharedPreferences.getString("selectedDeviceName", null)
        val deviceAddress = sharedPreferences.getString("selectedDeviceAddress", null)

        val connectedDevices = mutableListOf<BluetoothDevice>()

        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

        // Check currently connected devices
        val currentlyConnectedDevices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT)
        connectedDevices.addAll(currentlyConnectedDevices)

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.BLUETOOTH_CONNECT
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    Log.e("BluetoothAlarmReceiver", "BLUETOOTH_CONNECT permission not granted.")
                    // Returning here leaves the widget and the connected list untouched for this
                    // broadcast.
                    return
                }
            }
            // Retrieve all bonded devices and verify if they are actually connected
            val bondedDevices = bluetoothAdapter.bondedDevices
            // A device that is both a GATT connection and a bonded device passing the check is
            // added twice; the contains tests below give the same answer either way.
            for (device in bondedDevices) {
                if (HomeScreenActivity.isConnected(device)) {
                    connectedDevices.add(device)
                }
            }
        } catch (e: Exception) {
            // A failure while scanning bonded devices is only logged; the devices gathered so far
            // are still used below.
            Log.e("BluetoothAlarmReceiver", "Error while accessing bonded devices: ${e.message}")
            e.printStackTrace()
        }
        connected = connectedDevices

        when (intent.action) {
            "update" -> {
                Log.d("BluetoothAlarmReceiver", "Connected devices: ${connectedDevices.size}")

                if (deviceName != null && deviceAddress != null) {
                    // getRemoteDevice builds a BluetoothDevice for the stored address, and
                    // BluetoothDevice equality compares addresses, so contains finds the same
                    // device in the snapshot.
                    val selectedDevice = bluetoothAdapter.getRemoteDevice(deviceAddress)
                    if (connectedDevices.contains(selectedDevice)) {
                        // Get the battery level for the connected device
                        HomeScreenActivity.getBatteryLevel(
                            selectedDevice,
                            context,
                            object : BatteryLevelCallback {
                                override fun onBatteryLevelReceived(batteryLevel: Int) {
                                    Log.e("hsh", "onBatteryLevelReceived: $batteryLevel")
                                    // -1 means no level, so it clears the widget rather than
                                    // drawing a zero.
                                    if (batteryLevel != -1) {
                                        updateViewWithBatteryLevel(
                                            context,
                                            selectedDevice,
                                            batteryLevel
                                        )
                                    } else {
                                        updateViewWithNoDevices(context)
                                    }
                                }

                                override fun onBatteryLevelError() {
                                    updateViewWithNoDevices(context)
                                }
                            })
                    } else {
                        updateViewWithNoDevices(context)
                    }
                } else {
                    Log.d("BluetoothAlarmReceiver", "No selected device.")
                    updateViewWithNoDevices(context)
                }
            }

            BluetoothDevice.ACTION_ACL_CONNECTED -> {
                val connectedDevice = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                // Only on Android O and later; the device named in the broadcast just has to be
                // present, and the level fetched is that of the selected device from preferences.
                if (connectedDevice != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Handle device connected event
                    if (deviceName != null && deviceAddress != null) {
                        val selectedDevice = bluetoothAdapter.getRemoteDevice(deviceAddress)
                        handleDeviceConnected(context, selectedDevice)
                    }
                }
            }

            BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                val disconnectedDevice = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                if (disconnectedDevice != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The widget is cleared first; then, if the selected device was in the
                    // snapshot taken at the start of this broadcast, its level is fetched again
                    // and overwrites the placeholder.
                    handleDeviceDisconnected(context, disconnectedDevice)
                    Log.d("BluetoothAlarmReceiver", "Device disconnected: ${disconnectedDevice.name}")

                    // If there is a selected device, check if it is connected
                    if (deviceName != null && deviceAddress != null) {
                        val selectedDevice = bluetoothAdapter.getRemoteDevice(deviceAddress)
                        if (connectedDevices.contains(selectedDevice)) handleDeviceConnected(context, selectedDevice)
                    }
                }
            }

            else -> {
                // Handle battery level extras
                handleBatteryLevelUpdate(context, intent)
            }
        }
    }

    private fun handleDeviceConnected(context: Context, connectedDevice: BluetoothDevice?) {
        if (connectedDevice != null) {
            // Five attempts one second apart; every failed attempt sleeps, the last included, so a
            // device that never reports is given up on after about five seconds.
            fetchBatteryLevelWithRetry(context, connectedDevice, 5, 1000L)
        } else {
            updateWidgetStatus(context, "No Device Connected", "?", 0)
            notifyBatteryStatus(context, "No Device Connected", "?")
        }
    }

    /**
     * The device argument is not read; any disconnect clears the widget to the placeholder with 0
     * progress and updates the notification to match.
     */
    private fun handleDeviceDisconnected(context: Context, connectedDevice: BluetoothDevice) {
        updateWidgetStatus(context, "No Device Connected", "?", 0)
        notifyBatteryStatus(context, "No Device Connected", "?")
    }

    private fun fetchBatteryLevelWithRetry(
        context: Context, device: BluetoothDevice, maxRetries: Int, delayMillis: Long
    ) {
        // Runs on a new thread so the sleeps do not block onReceive; the thread keeps going after
        // onReceive returns.
        Thread {
            var batteryLevel = -1
            for (i in 0 until maxRetries) {
                batteryLevel = getBatteryLevel(device)
                if (batteryLevel != -1) {
                    val deviceName = device.name ?: "Unknown Device"
                    // For example, a level of 80 draws "80%" with progress 80 under the device
                    // name, then updateNotification fetches the level again for the notification.
                    updateWidgetStatus(context, deviceName, "$batteryLevel%", batteryLevel)
                    updateNotification(context, device, batteryLevel)
                    break
                }
                try {
                    Thread.sleep(delayMillis)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
            if (batteryLevel == -1) {
                val deviceName = device.name ?: "Unknown Device"
                // Once all retries fail, the name stays visible with an empty level text and an
                // empty progress bar.
                updateWidgetStatus(context, deviceName, "", 0)
            }
        }.start()
    }

    /**
     * Uses the view that onReceive built; the non-null assertion on it throws if that has not
     * happened.
     */
    private fun updateWidgetStatus(
        context: Context, deviceName: String, batteryStatus: String, batteryLevel: Int
    ) {
        // Only the name and level are compared, not batteryStatus, so a call with the same name
        // and level but different text is skipped; the cache lives only in this receiver instance.
        if (deviceName == lastDeviceName && batteryLevel == lastBatteryLevel) {
            return // No change, skip updating widget
        }

        // Update cached values
        lastDeviceName = deviceName
        lastBatteryLevel = batteryLevel

        // Update widget
        view!!.apply {
            setTextViewText(R.id.tvWidget, batteryStatus)
            setTextViewText(R.id.txtName, deviceName)
            setProgressBar(R.id.progressBar, 100, batteryLevel, false)
        }

        val appWidgetManager = AppWidgetManager.getInstance(context)
        val componentName = ComponentName(context, BluetoothUpdatingWidget::class.java)
        appWidgetManager.updateAppWidget(componentName, view)
    }

    private fun notifyBatteryStatus(context: Context, deviceName: String, batteryStatus: String) {
        // Nothing is shown when HomeScreenActivity holds no notification object; context is not
        // read.
        val notification = HomeScreenActivity.btMyNotification
        notification?.updateStatus(deviceName, batteryStatus)
    }


    private fun updateViewForConnectedDevice(
        context: Context, device: BluetoothDevice, batteryLevel: Int
    ) {
        // Draws at once with the level the caller already has, then asks again; only an error
        // changes the view, redrawing with -1, which shows N/A, while a success leaves the first
        // drawing in place.
        updateWidgetView(context, device, batteryLevel)

        // Fetch battery level asynchronously
        HomeScreenActivity.getBatteryLevel(device, context, object : BatteryLevelCallback {
            override fun onBatteryLevelReceived(batteryLevel: Int) {

            }

            override fun onBatteryLevelError() {
                Log.e("BluetoothWidget", "Failed to get battery level.")
                updateWidgetView(context, device, -1)
            }
        })
    }

    private fun updateWidgetView(context: Context, device: BluetoothDevice, batteryLevel: Int) {
        view?.apply {
            // -1 shows N/A and leaves the progress bar at its previous value, since setProgressBar
            // is skipped for it.
            setTextViewText(R.id.tvWidget, if (batteryLevel != -1) "$batteryLevel%" else "N/A")
            setTextViewText(R.id.txtName, device.name)
            setTextViewText(R.id.tvStatus, "Connected")
            setTextColor(R.id.tvStatus, context.getColor(R.color.white))
            setInt(R.id.tvStatus, "setBackgroundResource", R.drawable.bg_btn_green)
            if (batteryLevel != -1) {
                setProgressBar(R.id.progressBar, 100, batteryLevel, false)
            }
            AppWidgetManager.getInstance(context)
                .updateAppWidget(ComponentName(context, BluetoothUpdatingWidget::class.java), this)
        }
        HomeScreenActivity.btMyNotification?.updateStatus(
            device.name ?: "Unknown Device",
            if (batteryLevel != -1) "$batteryLevel%" else "N/A"
        )
    }

    // Notification with device battery information
    private fun updateNotification(context: Context, device: BluetoothDevice?, batteryLevel: Int) {
        // A new BluetoothMyNotification is made on each call instead of using the one
        // HomeScreenActivity holds.
        val btMyNotification = BluetoothMyNotification(context)

        if (device == null) {
            btMyNotification.notifyStatus("No Device", "No device connected")
            return
        }

        // The batteryLevel parameter is not used: the callback's own level from
        // BluetoothDeviceActivity shadows it, and that value is what gets drawn and stored.
        BluetoothDeviceActivity.getBattery_level(device, object : BatteryLevelCallback {
            override fun onBatteryLevelReceived(batteryLevel: Int) {
                // Post notification
                btMyNotification.updateStatus(device.name ?: "Unknown Device", "$batteryLevel%")
                // Stored under "level", the same key handleBatteryLevelUpdate reads back when a
                // broadcast carries progress -1.
                BluetoothSharedPrefsUtils.setIntegerPreference(context,"level",batteryLevel)
                view?.apply {
                    // The widget text here is the bare number with no percent sign, unlike the
                    // notification above.
                    setTextViewText(R.id.tvWidget, batteryLevel.toString())
                    setTextViewText(R.id.txtName, device.name)
                    setProgressBar(R.id.progressBar, 100, batteryLevel, false)
                    AppWidgetManager.getInstance(context).updateAppWidget(
                        ComponentName(
                            context, BluetoothUpdatingWidget::class.java
                        ), this
                    )
                }
                // Once a level is shown, the background service is stopped and this receiver
                // unregisters itself; unregistering fails when this instance was not registered
                // through this context, and that failure is only logged.
                context.stopService(
                    Intent(
                        context, BluetoothBatteryLevelService::class.java
                    )
                )
                try {
                    context.unregisterReceiver(this@BluetoothAlarmReceiver)
                } catch (e: Exception) {
                    Log.e("BluetoothNotification", "Failed to unregister receiver: ${e.message}")
                }
            }

            override fun onBatteryLevelError() {
                btMyNotification.notifyStatus(
                    device.name ?: "Unknown Device",
                    "No battery info available"
                )
            }
        })
    }

    private fun updateViewWithBatteryLevel(
        context: Context, device: BluetoothDevice, batteryLevel: Int
    ) {
        // Text is the bare number, for example 57 rather than 57%; the notification below uses the
        // percent form.
        view?.setTextViewText(R.id.tvWidget, batteryLevel.toString())
        view?.setTextViewText(R.id.txtName, device.name)
        view?.setProgressBar(R.id.progressBar, 100, batteryLevel, false)
        AppWidgetManager.getInstance(context).updateAppWidget(
            ComponentName(
                context, BluetoothUpdatingWidget::class.java
            ), view
        )
        val btMyNotification = HomeScreenActivity.btMyNotification
        if (btMyNotification != null) {
            val name = device.name
            // A notification is posted only when the level text equals the value stored under
            // "NOTIFY"; a device that reports no name is titled "Unknown Device".
            if (batteryLevel.toString() == ACApplication.getInstance().getString(
                    "NOTIFY", ""
                )
            ) btMyNotification.notifyStatus(name ?: "Unknown Device", "$batteryLevel%") // Set notification title

        }
    }

    private fun updateViewWithNoDevices(context: Context) {
        view?.apply {
            // Resets to the placeholder state: "?" for the level, "0 Connected" as the name, zero
            // progress, and the common_back background on the status label.
            setTextViewText(R.id.tvWidget, "?")
            setTextViewText(R.id.txtName, "0 Connected")
            setTextViewText(R.id.tvStatus, "Disconnected")
            setTextColor(R.id.tvStatus, context.getColor(R.color.white))
            setInt(R.id.tvStatus, "setBackgroundResource", R.drawable.common_back)
            setProgressBar(R.id.progressBar, 100, 0, false)
            val appWidgetManager = AppWidgetManager.getInstance(context)
            appWidgetManager.updateAppWidget(
                ComponentName(context, BluetoothUpdatingWidget::class.java), this
            )
        }
        // The title comes from app_name in the com.scwang.wave resources, not from this app's R
        // class.
        HomeScreenActivity.btMyNotification?.updateStatus(
            context.resources.getString(com.scwang.wave.R.string.app_name), "No device Connected"
        )
    }

    private fun getBatteryLevel(device: BluetoothDevice): Int {
        return try {
            // Looked up by name at run time through reflection; any exception, whether a missing
            // method or a result that is not an Int, becomes -1, so callers cannot tell a failed
            // lookup from a device that reports -1.
            val method = device.javaClass.getMethod("getBatteryLevel")
            method.invoke(device) as Int
        } catch (e: Exception) {
            -1 // Return -1 if battery level cannot be fetched
        }
    }

    private fun handleBatteryLevelUpdate(context: Context, intent: Intent) {
        // Both extras default to 0, so a broadcast without them matches neither branch below and
        // the freshly built view is never pushed.
        val batteryLevel = intent.getIntExtra("level", 0)
        val batteryProgress = intent.getIntExtra("progress", 0)

        // Only a positive level counts; zero or negative falls through to the stored-level branch.
        if (batteryLevel > 0) {
            BluetoothSharedPrefsUtils.setIntegerPreference(
                context, "level", batteryLevel
            ) // Save the battery level in SharedPreferences.
            view?.setTextViewText(R.id.tvWidget, batteryLevel.toString()) // Show the battery level.
            view?.setTextViewText(
                R.id.txtName, connected.getOrNull(0)?.name ?: "Device connected"
            ) // Show the device name.
            view?.setProgressBar(R.id.progressBar, 100, batteryLevel, false) // Update the progress bar.
            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            // Status follows the bonded list in order: each disconnected device writes
            // Disconnected until a connected one writes Connected and ends the loop, so the label
            // reads Connected if any bonded device passes isConnected.
            for (device in bluetoothAdapter.bondedDevices) {
                if (isConnected(device)) {
                    view?.apply {
                        setTextViewText(R.id.tvStatus, "Connected")
                        setTextColor(R.id.tvStatus, context.getColor(R.color.white))
                        setInt(R.id.tvStatus, "setBackgroundResource", R.drawable.bg_btn_green)
                        setTextViewText(R.id.tvStatus, "Connected")
                    }
                    // One connected bonded device is enough: later devices do not redraw it.
                    break
                } else {
                    view?.apply {
                        setTextViewText(R.id.tvStatus, "Disconnected")
                        setTextColor(R.id.tvStatus, context.getColor(R.color.white))
                        setInt(R.id.tvStatus, "setBackgroundResource", R.drawable.common_back)
                    }
                }
            }
            AppWidgetManager.getInstance(context).updateAppWidget(
                ComponentName(context, BluetoothUpdatingWidget::class.java), view
            )
            // As in updateNotification, showing a level stops the service and removes this
            // receiver; an unregister failure is ignored without logging.
            context.stopService(Intent(context, BluetoothBatteryLevelService::class.java))
            try {
                context.unregisterReceiver(this)
            } catch (_: Exception) {
            }
        } else if (batteryProgress == -1 && connected.isNotEmpty()) {
            // Progress -1 asks for the last stored level. For example, level 0, progress -1 and a
            // stored 42 draws 42 for the first snapshot device; a stored -1 clears the widget; an
            // empty snapshot changes nothing.
            val storedLevel = BluetoothSharedPrefsUtils.getIntegerPreference(
                context, "level", -1
            ) // Check if battery info is available in SharedPreferences.
            if (storedLevel != -1) {
                updateViewWithBatteryLevel(context, connected[0], storedLevel) // Update view with the stored battery level.
            } else {
                updateViewWithNoDevices(context) // Update view to show no battery info.
            }
        }
    }

    companion object {
        /**
         * Matches by fully qualified class name across the list from
         * ActivityManager.getRunningServices; on Android O and later that list holds only the
         * caller's own services.
         */
        fun isMyServiceRunning(serviceClass: Class<*>, context: Context): Boolean {
            // Get the ActivityManager from the system services
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

            // Get all the services currently running on the device
            val runningServices = manager.getRunningServices(Int.MAX_VALUE)

            // Check if any service in the list matches the class name of the passed service class
            return runningServices.any { it.service.className == serviceClass.name }
        }

        fun isConnected(device: BluetoothDevice): Boolean {
            try {
                // Calls a method named isConnected on the device through reflection; any failure
                // in lookup or invocation is rethrown wrapped in IllegalStateException, so a
                // caller looping over devices gets the exception rather than false.
                val method = device::class.java.getMethod("isConnected")
                val connected = method.invoke(device) as Boolean

                val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

                // These three profile checks are adapter-wide, not per device: the result is true
                // when this device reports connected and the adapter has any GATT, A2DP or headset
                // connection.
                val gatt = (bluetoothAdapter.getProfileConnectionState(BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED)
                val a2dp = (bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED)
                val headset = (bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED)

                return (connected && (gatt || a2dp || headset))

            } catch (e: Exception) {
                throw IllegalStateException(e)
            }
        }
    }
}
