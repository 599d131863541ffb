/*
 * Reads the set of ignored device strings from the app's default shared preferences.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.service

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

class BluetoothPreferenceManager(private val context: Context) {

    private val preferences: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(context)


    fun getIgnoredDevice(): Set<String> {
        // Yields an empty set when the key is unset or when the lookup returns null.
        return preferences.getStringSet("devices.ignored", emptySet()) ?: emptySet()
    }
}
