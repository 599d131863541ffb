/*
 * Shows the settings screen in its light or dark layout and ties two switches to stored flags.
 * setTheme reads the dark-mode flag into isDarkMode and sets the content view, so it must run
 * before the views are looked up and the switch is set. Toggling dark mode saves the flag through
 * ACApplication and recreates the screen. Toggling the service switch stores "service" in
 * BluetoothSharedPrefsUtils' preferences, and turning it off also stops AppBluetoothService.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import com.solvitra.bluetoothdevice.batterylevel.kk.R
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ACApplication
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.PrivacyPolicyActivity
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.service.AppBluetoothService
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.utils.BluetoothSharedPrefsUtils

/**
 * Dark mode ("DARKMODE", read by every screen when it opens), the battery notification service
 * ("service") and the privacy policy.
 */
class SettingsActivity : AppCompatActivity() {
    /**
     * Written only by setTheme and read once, when the dark-mode switch gets its initial state.
     */
    private var isDarkMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setContentView happens inside, so every findViewById below depends on this call coming
        // first.
        setTheme()

        val switchDarkMode = findViewById<SwitchCompat>(R.id.switchDarkMode)
        val switchBle = findViewById<SwitchCompat>(R.id.switchBle)
        switchDarkMode.isChecked = isDarkMode
        switchBle.isChecked = BluetoothSharedPrefsUtils.getBooleanPreference(this, "service", false)

        // Both initial isChecked values are set before the listeners are attached, so showing the
        // stored state neither saves it again nor recreates the screen.
        switchDarkMode.setOnCheckedChangeListener { _, isChecked ->
            ACApplication.getInstance().saveBoolean("DARKMODE", isChecked)
            // The mode is read when a screen opens, so this one opens again in it.
            recreate()
        }
        switchBle.setOnCheckedChangeListener { _, isChecked ->
            BluetoothSharedPrefsUtils.setBooleanPreference(this, "service", isChecked)
            // Turning the switch on only stores the flag; AppBluetoothService checks it on each
            // start command and stops itself while it is false.
            if (!isChecked) {
                stopService(Intent(this, AppBluetoothService::class.java))
            }
        }
        findViewById<View>(R.id.setting_rel_privacy).setOnClickListener {
            startActivity(Intent(this, PrivacyPolicyActivity::class.java))
        }
        findViewById<View>(R.id.ivBack).setOnClickListener { finish() }
    }

    private fun setTheme() {
        isDarkMode = ACApplication.getBoolean("DARKMODE", false)
        if (isDarkMode) {
            Log.d("SettingsActivity", "Applying Dark Theme")
            setTheme(R.style.NightMode)
            setContentView(R.layout.activity_settings_dark)
        } else {
            Log.d("SettingsActivity", "Applying Light Theme")
            setTheme(R.style.AppTheme_Light)
            setContentView(R.layout.activity_settings)
        }
    }
}
