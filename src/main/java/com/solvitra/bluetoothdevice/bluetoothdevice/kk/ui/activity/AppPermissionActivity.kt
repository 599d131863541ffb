/*
 * Lets the user reach HomeScreenActivity only once GPS is on and the runtime Bluetooth, location
 * and notification permissions for the device's API level are granted. onCreate loads the themed
 * layout, registers the location-settings launcher and wires the Allow and Deny images. Allow
 * records the target class and checks GPS. If GPS is off, a dialog opens location settings and the
 * launcher callback checks GPS again; once it is on, checkRuntimePermissions asks for whatever is
 * missing. The permission result either starts the target or offers the app settings screen, and
 * onResume repeats the check after that trip.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.solvitra.bluetoothdevice.batterylevel.kk.R
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ACApplication

class AppPermissionActivity : AppCompatActivity() {

    /**
     * Image views used as the Allow and Deny buttons, looked up in initButton after the layout is
     * set.
     */
    private var permissionsRelAllow: AppCompatImageView? = null
    private var permissionsRelDeny: AppCompatImageView? = null
    /**
     * Assigned in initButton, which onCreate calls. The launcher callback and checkLocationEnable
     * both dereference it with !!.
     */
    private var manager: LocationManager? = null
    /**
     * Stays null until Allow is tapped. While it is null, proceedToActivity starts nothing.
     */
    private var targetActivityClass: Class<*>? = null
    /**
     * Set just before opening the app details screen, then read and cleared in onResume, so the
     * re-check runs once per trip.
     */
    private var isReturningFromSettings = false
    private var isDarkMode = false
    /**
     * Registered in onCreate, because activity result registration has to happen before the
     * activity is started.
     */
    private lateinit var locationSettingsLauncher: ActivityResultLauncher<Intent>

    companion object {
        // Matched in onRequestPermissionsResult, so other requests are ignored there.
        private const val PERMISSION_REQUEST_CODE = 1001
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before initButton, because it calls setContentView and the view lookups depend
        // on that layout.
        setTheme()

        // The callback ignores the result code and reads the GPS provider state again. If GPS is
        // still off, it shows a toast and the user has to tap Allow again.
        locationSettingsLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (manager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                checkRuntimePermissions()
            } else {
                Toast.makeText(this, "Location is still disabled", Toast.LENGTH_SHORT).show()
            }
        }
        initButton()
    }

    /**
     * Returns true only when every permission listed for the running API level is granted. Its
     * lists are separate from those in checkRuntimePermissions and do not match them; for example,
     * its R branch has no BLUETOOTH_CONNECT.
     */
    private fun areAllPermissionsGranted(): Boolean {
        val permissions = mutableListOf<String>()
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
                permissions.addAll(
                    listOf(
                        Manifest.permission.POST_NOTIFICATIONS,
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.BLUETOOTH_ADMIN,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    )
                )
            }

            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                permissions.addAll(
                    listOf(
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_ADMIN,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    )
                )
            }

            else -> {
                permissions.addAll(
                    listOf(
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.BLUETOOTH_ADMIN,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    )
                )
            }
        }
        // The list is never empty here, so all() cannot succeed vacuously.
        return permissions.all {
            ContextCompat.checkSelfPermission(
                this,
                it
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Calls setContentView, which replaces any views looked up earlier, so view lookups have to
     * come after it.
     */
    private fun setTheme() {
        // Reads the stored DARKMODE flag, defaulting to the light layout when it is absent.
        isDarkMode = ACApplication.getBoolean("DARKMODE", false)
        if (isDarkMode) {
            Log.d("SettingsActivity", "Applying Dark Theme")
            // This resolves to Activity.setTheme(Int), not to this no-argument method, so it does
            // not recurse.
            setTheme(R.style.NightMode)
            setContentView(R.layout.activity_app_permission_dark)
        } else {
            Log.d("SettingsActivity", "Applying Light Theme")
            setTheme(R.style.AppTheme_Light)
            setContentView(R.layout.activity_app_permission)
        }
    }

    private fun initButton() {
        permissionsRelAllow = findViewById(R.id.permissionsRelAllow)
        permissionsRelDeny = findViewById(R.id.permissionsRelDeny)
        // The cast assumes the location service is present.
        manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

        permissionsRelAllow!!.setOnClickListener {
            // The target is recorded first. Navigation waits until the GPS and permission checks
            // pass.
            startTargetActivity(HomeScreenActivity::class.java)
        }

        permissionsRelDeny!!.setOnClickListener {
            finish()
        }
    }

    private fun startTargetActivity(activityClass: Class<*>) {
        targetActivityClass = activityClass // Save target activity for later
        checkLocationEnable()
    }

    private fun checkLocationEnable() {
        // Only the GPS provider counts; network-based location being on is not enough.
        if (!manager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            customDialogLocationManager()
        } else {
            checkRuntimePermissions()
        }
    }

    private fun customDialogLocationManager() {
        // Passing the content view as parent, with attachToRoot false, lets the inflated root get
        // layout params without being added to the screen.
        val group = findViewById<ViewGroup>(android.R.id.content)
        val dialogView = LayoutInflater.from(this)
            .inflate(R.layout.location_manager_dialog, group, false)
        val builder = AlertDialog.Builder(this, R.style.TransparentBackground)
        builder.setView(dialogView)
        val alertDialog = builder.create()
        alertDialog.show()

        val btnOk = dialogView.findViewById<AppCompatImageView>(R.id.btn_ok)
        val btnCancel = dialogView.findViewById<AppCompatImageView>(R.id.btn_cancel)

        btnOk.setOnClickListener {
            val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            // The outcome arrives in the launcher callback registered in onCreate, not here.
            locationSettingsLauncher.launch(intent)
            alertDialog.dismiss()
        }

        btnCancel.setOnClickListener {
            alertDialog.dismiss()
        }

        // This blocks only outside touches. Back can still cancel the dialog under AlertDialog's
        // default cancelable setting.
        alertDialog.setCanceledOnTouchOutside(false)
    }


    /**
     * Builds a list for the API level, drops names the platform does not know and drops those
     * already granted. It then either requests the rest or goes straight on.
     */
    private fun checkRuntimePermissions() {
        val permissions = mutableListOf<String>()

        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
                permissions.addAll(
                    listOf(
                        Manifest.permission.POST_NOTIFICATIONS,
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    )
                )
            }

            // From S on, Bluetooth scan and connect are runtime permissions, and precise location
            // is granted only when asked for with approximate location. Older branches list the
            // legacy BLUETOOTH and BLUETOOTH_ADMIN names instead.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
                permissions.addAll(
                    listOf(
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    )
                )
            }

            // Q and older share the same legacy list, in which fine location covers Bluetooth
            // scanning.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                permissions.addAll(
                    listOf(
                        Manifest.permission.BLUETOOTH,
                        Manifest.permission.BLUETOOTH_ADMIN,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    )
                )
            }

            else -> {
                permissions.addAll(
                    listOf(
                        Manifest.permission.BLUETOOTH,
                        Manifest.permission.BLUETOOTH_ADMIN,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    )
                )
            }
        }

        // Keep only permissions that the platform defines
        val validPermissions = permissions.filter {
            // getPermissionInfo throws NameNotFoundException for a name this platform does not
            // define, so such names are skipped rather than requested.
            try {
                packageManager.getPermissionInfo(it, 0)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }

        // Example on API 33 with notifications already allowed: five names pass the filter above
        // and four remain here to request.
        val permissionsToRequest = validPermissions.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }

        if (permissionsToRequest.isNotEmpty()) {
            ActivityCompat.requestPermissions(
                this,
                permissionsToRequest.toTypedArray(),
                PERMISSION_REQUEST_CODE
            )
        } else {
            // Nothing is missing, so no system prompt appears and navigation happens at once.
            proceedToActivity()
        }
    }


    private fun proceedToActivity() {
        targetActivityClass?.let {
            // This activity is not finished, so Back from the target returns here.
            startActivity(Intent(this, it))
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Names are paired with results by index. If the arrays come back empty, the denied
            // list is empty too, and the code proceeds.
            val deniedPermissions =
                permissions.filterIndexed { index, _ -> grantResults[index] != PackageManager.PERMISSION_GRANTED }
            if (deniedPermissions.isEmpty()) {
                proceedToActivity()
            } else {
                showPermissionsRequiredDialog()
            }
        }
    }

    private fun showPermissionsRequiredDialog() {
        val dialogView = LayoutInflater.from(this)
            .inflate(R.layout.dialog_user_settings, null)
        val builder = AlertDialog.Builder(this, R.style.TransparentDialog)
        builder.setView(dialogView)
        val alertDialog = builder.create()

        val ok = dialogView.findViewById<AppCompatImageView>(R.id.btnOkay)
        val cancel = dialogView.findViewById<AppCompatImageView>(R.id.btnCancel)
        val info = dialogView.findViewById<TextView>(R.id.tvInfo)

        // Overwrites whatever text the layout declares.
        info.text = "The app needs these permissions to function. Please grant them in the settings."

        ok.setOnClickListener {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = Uri.fromParts("package", packageName, null)
            // Set before startActivity, so the onResume that follows the return from settings sees
            // it.
            isReturningFromSettings = true
            startActivity(intent)
            alertDialog.dismiss()
        }

        // Cancel only closes the dialog. The user stays here and can tap Allow to restart the
        // checks.
        cancel.setOnClickListener { alertDialog.dismiss() }

        alertDialog.show()
    }


    override fun onResume() {
        super.onResume()
        // The flag is false on the first resume, so the check runs only after a return from app
        // settings.
        if (isReturningFromSettings) {
            isReturningFromSettings = false
            checkRuntimePermissions()
        }
    }
}
