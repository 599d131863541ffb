/*
 * Shows a splash screen in the light or dark theme, then after a fixed delay opens either the home
 * screen or the permission screen. onCreate first reads the stored DARKMODE flag to pick a style
 * and layout, then schedules a single delayed check on a main-thread Handler. When it fires, that
 * check builds the permission list for the running API level and launches one of the two
 * activities. The same Handler is cleared in onDestroy, so leaving early cancels the pending
 * navigation.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.solvitra.bluetoothdevice.batterylevel.kk.R
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ACApplication

class SplashActivity : AppCompatActivity() {
    private var isDarkMode: Boolean = false
    /**
     * Bound to the main looper so the delayed navigation runs on the UI thread, and kept as a
     * field so onDestroy can cancel what init posted.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style has to be applied before a layout is inflated, which is why the private
        // setTheme sets the content view right after choosing the style.
        setTheme()
        init()
    }

    private fun setTheme() {
        isDarkMode = ACApplication.getBoolean("DARKMODE", false)

        if (isDarkMode) {
            Log.d("SettingsActivity", "Applying Dark Theme")
            setTheme(R.style.NightMode)
            setContentView(R.layout.activity_splash_dark)
        } else {
            Log.d("SettingsActivity", "Applying Light Theme")
            setTheme(R.style.AppTheme_Light)
            setContentView(R.layout.activity_splash)
        }
    }

    private fun init() {
        // After SPLASH_DELAY on the main thread, go home only if every permission for this API
        // level is granted. finish() removes the splash from the back stack, so Back never returns
        // here. Leaving the splash earlier cancels this in onDestroy.
        handler.postDelayed({
            if (areAllPermissionsGranted()) {
                startActivity(Intent(this, HomeScreenActivity::class.java))
            } else {
                startActivity(Intent(this, AppPermissionActivity::class.java))
            }
            finish()
        }, SPLASH_DELAY)
    }

    override fun onDestroy() {
        // A null token removes every pending callback and message on this handler, including the
        // navigation Runnable.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * Returns true only when every permission for this API level is granted, so one denied entry
     * routes to AppPermissionActivity; on API 32, for example, the five S-branch permissions are
     * checked.
     */
    private fun areAllPermissionsGranted(): Boolean {
        val permissionsToCheck: MutableList<String> = mutableListOf()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // API 33 (Android 13)
            permissionsToCheck.addAll(
                listOf(
                    Manifest.permission.POST_NOTIFICATIONS,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            )
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // API 31 (Android 12)
            permissionsToCheck.addAll(
                listOf(
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            )
        } else { // Lower versions: the Bluetooth scan and connect permissions do not exist there
            permissionsToCheck.addAll(
                listOf(
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            )
        }

        // all() on an empty list would return true, but each branch adds at least three
        // permissions.
        return permissionsToCheck.all {
            ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    companion object {
        /**
         * Milliseconds, so the splash stays up for three seconds.
         */
        private const val SPLASH_DELAY: Long = 3000
    }
}
