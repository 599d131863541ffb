/*
 * Reads and writes boolean and integer flags in the context's default SharedPreferences. Each call
 * looks the preferences up afresh, so no state is held here.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.utils

import android.content.Context
import android.preference.PreferenceManager

/**
 * The app's settings ("service", "hsp", "widgetUpdate", "level"), kept in the default preferences
 * that ACApplication also reads.
 */
class BluetoothSharedPrefsUtils {

    companion object {
        fun getBooleanPreference(context: Context, key: String, defaultValue: Boolean): Boolean {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue)
        }

        fun setBooleanPreference(context: Context, key: String, value: Boolean) {
            // apply updates the in-memory preferences at once and writes to disk later, so a read
            // right after sees the new value.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply()
        }

        fun getIntegerPreference(context: Context, key: String, defaultValue: Int): Int {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defaultValue)
        }

        fun setIntegerPreference(context: Context, key: String, value: Int) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply()
        }
    }
}
