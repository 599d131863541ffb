/*
 * Lets the user discover nearby unbonded Bluetooth devices, list them and ask to pair with one.
 * onCreate applies the theme and layout, binds the views, builds the list adapter and at once
 * tries to start discovery. startBluetoothDeviceScan first checks runtime permissions and then
 * whether the adapter is on. If either fails it routes to a permission request or an
 * enable-Bluetooth dialog, and the results of those call it again. One broadcast receiver is
 * registered once and unregistered in onDestroy; it feeds found devices into ScanDeviceAdapter,
 * ends the scan state when discovery finishes, and removes devices from the list once they are
 * bonded. Pair taps come back through the adapter's listener into a confirm dialog and createBond,
 * with isScanning and isReceiverRegistered as the shared state.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solvitra.bluetoothdevice.batterylevel.kk.R
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ACApplication
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.AdNetworkClass
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.adapter.ScanDeviceAdapter
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.model.BluetoothDeviceModel
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.notification.BluetoothMyNotification

/**
 * Implements the adapter's DeviceActionListener so that row taps and list changes call back into
 * this screen.
 */
class ScanDeviceActivity : AppCompatActivity(), ScanDeviceAdapter.DeviceActionListener {

    /**
     * These view fields stay null until init runs after setContentView, and the click handlers in
     * onCreate dereference them with !!, so init must run first.
     */
    private var ivBack: AppCompatImageView? = null
    private var ivBleSettings: AppCompatImageView? = null
    private var btnScan: AppCompatImageView? = null
    private var rvDevices: RecyclerView? = null
    private var progressBar: ProgressBar? = null
    private var tvNoDevices: TextView? = null
    private var rlScan: RelativeLayout? = null

    /**
     * True from the moment discovery is started until it is stopped, finishes or the activity is
     * destroyed; the scan button uses it to choose between starting and stopping.
     */
    private var isScanning = false
    /**
     * Stops the receiver from being registered again on each rescan, and lets onDestroy unregister
     * only when a registration happened.
     */
    private var isReceiverRegistered = false
    /**
     * Null on hardware without Bluetooth; startBluetoothDeviceScan treats null the same as a
     * disabled adapter.
     */
    private val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    /**
     * Matched in onRequestPermissionsResult to pick out the permission request made by this
     * screen.
     */
    private val REQUEST_CODE = 101

    private lateinit var deviceAdapter: ScanDeviceAdapter
    /**
     * Registered as a property initializer so it exists before the activity reaches STARTED, as
     * the Activity Result API requires. On RESULT_OK it creates the notification object shared
     * through HomeScreenActivity and retries the scan; any other result only shows a toast.
     */
    private val enableBtResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                HomeScreenActivity.btMyNotification = BluetoothMyNotification(this)
                startBluetoothDeviceScan()
            } else {
                Toast.makeText(this, "Bluetooth not enabled", Toast.LENGTH_SHORT).show()
            }
        }

    private lateinit var sharedPreferences: SharedPreferences
    private var isDarkMode: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Theme and layout must be set before init, because findViewById only finds views after
        // setContentView.
        setTheme()
        sharedPreferences = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        init()
        initRecyclerView()
        // Starting here means the permission prompt or the enable dialog can appear as soon as the
        // screen opens.
        startBluetoothDeviceScan()

        // OnClicks
        ivBack!!.setOnClickListener { onBackPressedDispatcher.onBackPressed() }
        ivBleSettings!!.setOnClickListener { showBluetoothConfirmationDialog() }
        // While scanning, a tap cancels discovery and switches rlScan to scan_back; otherwise it
        // switches to scan_back2 and starts a scan.
        btnScan!!.setOnClickListener {
            if (isScanning) {
                rlScan!!.setBackgroundResource(R.drawable.scan_back)
                stopBluetoothDeviceScan()
            } else {
                rlScan!!.setBackgroundResource(R.drawable.scan_back2)
                startBluetoothDeviceScan()
            }
        }
    }

    private fun setTheme() {
        // Reads the DARKMODE flag through ACApplication, and the default false picks the light
        // style and layout. Both layouts need the same view IDs, because init looks them up
        // without knowing which one was inflated.
        isDarkMode = ACApplication.getBoolean("DARKMODE", false)
        if (isDarkMode) {
            Log.d("SettingsActivity", "Applying Dark Theme")
            setTheme(R.style.NightMode)
            setContentView(R.layout.activity_scan_device_dark)
        } else {
            Log.d("SettingsActivity", "Applying Light Theme")
            setTheme(R.style.AppTheme_Light)
            setContentView(R.layout.activity_scan_device)
        }
    }

    private fun init() {
        ivBack = findViewById(R.id.ivBack)
        ivBleSettings = findViewById(R.id.ivBleSettings)
        btnScan = findViewById(R.id.btnScan)
        rvDevices = findViewById(R.id.rvDevices)
        progressBar = findViewById(R.id.progressBar)
        tvNoDevices = findViewById(R.id.tvNoDevices)
        rlScan = findViewById(R.id.rlScan)
    }

    private fun initRecyclerView() {
        deviceAdapter = ScanDeviceAdapter(listener = this)
        rvDevices!!.layoutManager = LinearLayoutManager(this)
        rvDevices!!.adapter = deviceAdapter
    }

    private fun showBluetoothConfirmationDialog() {
        // Inflated with a null parent because AlertDialog attaches the view itself through
        // setView.
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_user_settings, null)
        val builder = AlertDialog.Builder(this, R.style.TransparentDialog)
        builder.setView(dialogView)
        val alertDialog = builder.create()
        val btnOkay = dialogView.findViewById<AppCompatImageView>(R.id.btnOkay)
        val btnCancel = dialogView.findViewById<AppCompatImageView>(R.id.btnCancel)

        // Okay opens the system Bluetooth settings screen and closes the dialog; Cancel only
        // closes it.
        btnOkay.setOnClickListener {
            val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
            startActivity(intent)
            alertDialog.dismiss()
        }

        btnCancel.setOnClickListener {
            alertDialog.dismiss()
        }
        alertDialog.show()
    }

    @SuppressLint("MissingPermission", "NotifyDataSetChanged")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only answers the request made by checkAndRequestPermissions. An empty grant array, which
        // is what an interrupted request returns, counts as denied, so the scan is retried only
        // when every requested permission was granted.
        if (requestCode == REQUEST_CODE) {
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                startBluetoothDeviceScan()
            } else {
                Toast.makeText(
                    this,
                    "Bluetooth permissions are required to scan devices",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    @SuppressLint("MissingPermission", "NotifyDataSetChanged")
    private fun startBluetoothDeviceScan() {
        // Permission check
        if (!checkAndRequestPermissions()) {
            return
        }

        // Permissions are checked first, and a missing or disabled adapter then routes to a
        // dialog. After the user turns Bluetooth on, enableBtResult calls this method again.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
            onBluetoothServiceDialog()
            return
        }
        progressBar?.visibility = View.VISIBLE
        isScanning = true

        // Start Bluetooth scan
        val foundFilter = IntentFilter(BluetoothDevice.ACTION_FOUND)
        val discoveryFinishedFilter = IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        val bondStateFilter = IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        // All three actions go to one receiver, which is registered only once per activity
        // lifetime so that repeated scans reuse it.
        if (!isReceiverRegistered) {
            registerReceiver(bluetoothDeviceModelReceiver, foundFilter)
            registerReceiver(bluetoothDeviceModelReceiver, discoveryFinishedFilter)
            registerReceiver(bluetoothDeviceModelReceiver, bondStateFilter)
            isReceiverRegistered = true
        }
        // Only redraws the current rows; nothing here empties the list before the new discovery.
        deviceAdapter.notifyDataSetChanged()
        // Results arrive later as ACTION_FOUND broadcasts, followed by ACTION_DISCOVERY_FINISHED
        // when the inquiry ends.
        bluetoothAdapter.startDiscovery()
    }

    @SuppressLint("MissingInflatedId")
    private fun onBluetoothServiceDialog() {
        val dialog = Dialog(this, R.style.TransparentDialog)
        dialog.setContentView(R.layout.dialog_confirm_pair)

        val tvMessage = dialog.findViewById<TextView>(R.id.tvConfirmMessage)
        val tvTitle = dialog.findViewById<TextView>(R.id.tvTitle)
        val btnYes = dialog.findViewById<AppCompatImageView>(R.id.btnYes)
        val btnNo = dialog.findViewById<AppCompatImageView>(R.id.btnNo)

        tvTitle.text = "Bluetooth Notification Service"
        tvMessage.text =
            "Please enable the Bluetooth Notification Service switch to access connected devices."
        btnYes.setOnClickListener {
            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled) {
                val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                enableBtResult.launch(enableBtIntent)
            }
            dialog.dismiss()
        }
        btnNo.setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }

    private fun checkAndRequestPermissions(): Boolean {
        val permissionsToRequest = mutableListOf<String>()

        // API 31 (S) and later need BLUETOOTH_SCAN and BLUETOOTH_CONNECT, while earlier versions
        // need fine location to receive discovery results. Example: on API 33 with SCAN granted
        // and CONNECT denied, the list holds only CONNECT, which is requested, and the method
        // returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.BLUETOOTH_SCAN)
            }
            if (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.BLUETOOTH_CONNECT)
            }
        } else {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION)
            }
        }

        if (permissionsToRequest.isNotEmpty()) {
            requestPermissions(permissionsToRequest.toTypedArray(), REQUEST_CODE)
            return false
        }

        return true
    }

    // Stop Bluetooth device scan
    @SuppressLint("MissingPermission")
    private fun stopBluetoothDeviceScan() {
        // If discovery was still running it is cancelled and the empty message is shown; otherwise
        // the message is hidden. In both cases the spinner is hidden and isScanning becomes false.
        if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering) {
            bluetoothAdapter.cancelDiscovery()
            tvNoDevices!!.visibility = View.VISIBLE
        } else {
            tvNoDevices!!.visibility = View.GONE
        }
        progressBar!!.visibility = View.GONE
        isScanning = false
    }

    /**
     * foundDevices lives inside the receiver and records the devices seen in the current
     * discovery, so that DISCOVERY_FINISHED can decide whether to show the empty message.
     */
    private val bluetoothDeviceModelReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        private val foundDevices = mutableListOf<BluetoothDevice>()

        @SuppressLint("MissingPermission")
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothDevice.ACTION_FOUND -> {
                    tvNoDevices?.visibility = View.GONE
                    val device =
                        intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                    device?.let {
                        // Already bonded devices are skipped, so the list only offers pairing
                        // targets. Every ACTION_FOUND for a device calls addDevice again, so any
                        // handling of duplicates is left to the adapter.
                        if (it.bondState != BluetoothDevice.BOND_BONDED) {
                            val deviceModel = BluetoothDeviceModel(it.name, it.address, false, it)
                            deviceAdapter.addDevice(deviceModel)
                            foundDevices.add(it)
                        }
                    }
                }

                // Resets the scan state when discovery ends on its own. With zero devices found
                // the empty message shows, and foundDevices is then cleared so the next scan
                // counts from zero.
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    progressBar?.visibility = View.GONE
                    isScanning = false
                    // Show "No devices available" if no devices were found
                    tvNoDevices?.visibility =
                        if (foundDevices.isNotEmpty()) View.GONE else View.VISIBLE
                    foundDevices.clear()
                }

                BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                    val device =
                        intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                    // Once a device becomes bonded it is removed from the list by address,
                    // matching the filter used for ACTION_FOUND. BOND_NONE is reported both for a
                    // failed attempt and for an unpair, while BOND_BONDING and a null device fall
                    // through with no action.
                    when (device?.bondState) {
                        BluetoothDevice.BOND_BONDED -> {
                            showToast("Successfully paired with ${device.name}")
                            deviceAdapter.removeDeviceByAddress(device.address)
                        }

                        BluetoothDevice.BOND_NONE -> {
                            showToast("Pairing failed or unpaired for ${device?.name}")
                        }
                    }
                }
            }
        }
    }

    /**
     * Reached from onDevicePairClicked; Yes calls pairDevice and No just closes the dialog.
     */
    private fun showPairingConfirmationDialog(device: BluetoothDeviceModel) {
        val dialog = Dialog(this, R.style.TransparentDialog)
        dialog.setContentView(R.layout.dialog_confirm_pair)

        val tvMessage = dialog.findViewById<TextView>(R.id.tvConfirmMessage)
        val btnYes = dialog.findViewById<AppCompatImageView>(R.id.btnYes)
        val btnNo = dialog.findViewById<AppCompatImageView>(R.id.btnNo)

        tvMessage.text = "Do you want to pair with ${device.deviceName}?"
        btnYes.setOnClickListener {
            pairDevice(device)
            dialog.dismiss()
        }

        btnNo.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    @SuppressLint("MissingPermission")
    private fun pairDevice(device: BluetoothDeviceModel) {
        val bluetoothDevice = device.bluetoothDevice
        // createBond returning true only means that bonding has started; the outcome arrives later
        // at the receiver as ACTION_BOND_STATE_CHANGED. A null device reference or an already
        // bonded device is reported as already paired.
        if (bluetoothDevice != null && bluetoothDevice.bondState != BluetoothDevice.BOND_BONDED) {
            val isPairedSuccessfully = bluetoothDevice.createBond()
            if (isPairedSuccessfully) {
                showToast("Pairing with ${device.deviceName}...")
            } else {
                showToast("Pairing failed with ${device.deviceName}.")
            }
        } else {
            showToast("${device.deviceName} is already paired.")
        }
    }

    override fun onDeviceAdded(device: BluetoothDeviceModel) {
        showToast("Device added: ${device.deviceName}")
    }

    override fun onDevicesCleared() {
        showToast("Devices list cleared")
    }

    override fun onDevicePairClicked(device: BluetoothDeviceModel) {
        showPairingConfirmationDialog(device)
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    @SuppressLint("MissingPermission")
    override fun onDestroy() {
        // Cancels a running discovery and removes the receiver. One unregisterReceiver call drops
        // all three filter registrations, because they share one receiver.
        super.onDestroy()
        // Stop Bluetooth device scan
        if (isScanning && bluetoothAdapter!!.isDiscovering) {
            bluetoothAdapter.cancelDiscovery()
            isScanning = false
        }
        // Unregister BroadcastReceiver
        if (isReceiverRegistered) {
            unregisterReceiver(bluetoothDeviceModelReceiver)
            isReceiverRegistered = false
        }
    }

    private fun AdMobConsent() {
        LoadBannerAd()
    }

    private fun LoadBannerAd() {
        val relativeLayout = findViewById<RelativeLayout>(R.id.ad_layout)
        AdNetworkClass.ShowBannerAd(this@ScanDeviceActivity, relativeLayout)
    }

    /**
     * Banner ad loading runs on every resume, into the ad_layout container of whichever layout was
     * inflated.
     */
    override fun onResume() {
        super.onResume()
        AdMobConsent()
    }
}
