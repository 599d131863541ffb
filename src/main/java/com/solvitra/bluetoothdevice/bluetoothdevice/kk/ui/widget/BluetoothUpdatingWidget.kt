/*
 * Feeds the home screen widget with "update" broadcasts sent explicitly to BluetoothAlarmReceiver.
 * onUpdate sends one at once. onEnabled runs when the first widget is placed: it records
 * "widgetUpdate" true and arms a repeating alarm. onDisabled runs when the last one is removed: it
 * clears the flag and cancels the alarm. The cancel matches because alarmIntent rebuilds an equal
 * PendingIntent each time.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.receiver.BluetoothAlarmReceiver
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.utils.BluetoothSharedPrefsUtils

/**
 * The home screen widget (layout widget_broadcast). BluetoothAlarmReceiver draws it on "update";
 * while a widget is placed, an alarm sends "update" every 2 minutes.
 */
class BluetoothUpdatingWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // The widget ids are not passed on; the receiver gets only the "update" action.
        context.sendBroadcast(updateIntent(context))
    }

    override fun onEnabled(context: Context) {
        BluetoothSharedPrefsUtils.setBooleanPreference(context, "widgetUpdate", true)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The interval is 2 × 60 × 1000 = 120000 ms, starting now. Being inexact, the system may
        // shift or batch firings, and RTC_WAKEUP wakes the device for them.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 2 * 60 * 1000, alarmIntent(context))
    }

    override fun onDisabled(context: Context) {
        BluetoothSharedPrefsUtils.setBooleanPreference(context, "widgetUpdate", false)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Cancel matches on request code, component and action, which alarmIntent reproduces
        // exactly.
        alarmManager.cancel(alarmIntent(context))
    }

    private fun updateIntent(context: Context): Intent {
        return Intent(context, BluetoothAlarmReceiver::class.java).setAction("update")
    }

    /**
     * The same alarm as BluetoothDeviceActivity's (request code 5, "update"), so there is one.
     */
    private fun alarmIntent(context: Context): PendingIntent {
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent rather than adding one. A mutability
        // flag such as FLAG_IMMUTABLE is required on Android 12 and later.
        return PendingIntent.getBroadcast(context, 5, updateIntent(context), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }
}
