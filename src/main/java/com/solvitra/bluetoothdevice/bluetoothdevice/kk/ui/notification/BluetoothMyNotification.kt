/*
 * Builds one ongoing, high-priority notification that opens the home screen when tapped, and
 * reposts it under id 1 with a new title and battery text. The init block sets up the shared
 * builder and, on Android O and later, registers the channel. The two status methods then only
 * change the builder's title and text and post the result. Both do nothing unless the "service"
 * boolean preference is true, and it defaults to false.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.solvitra.bluetoothdevice.batterylevel.kk.R
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.activity.HomeScreenActivity
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.utils.BluetoothSharedPrefsUtils

class BluetoothMyNotification(private val context: Context) : Notification() {
    private val CHANNEL_ID = "channel_name_battery"
    private val notificationManager: NotificationManager
    /**
     * Public and mutable. Each status call overwrites its title and text, so the last values carry
     * into any later build.
     */
    val builder: NotificationCompat.Builder

    /**
     * Posts text such as "Headset Battery : 80%" when battery is "80%". The caller supplies any
     * unit.
     */
    fun updateStatus(title: String, battery: String) {
        val isEnable: Boolean =
            BluetoothSharedPrefsUtils.getBooleanPreference(context, "service", false)
        if (isEnable) {
            builder.setContentText("Headset Battery : $battery")
            builder.setContentTitle(title)
            val notification = builder.build()
            // ORs the foreground-service flag into the flags the builder produced, keeping the
            // existing ones.
            notification.flags = notification.flags or Notification.FLAG_FOREGROUND_SERVICE
            // Both methods use id 1, so each call replaces the notification already shown instead
            // of adding a second one.
            notificationManager.notify(1, notification)
        }
    }

    /**
     * Same flow as updateStatus; only the text wording differs.
     */
    fun notifyStatus(title: String, battery: String) {
        val isEnable: Boolean =
            BluetoothSharedPrefsUtils.getBooleanPreference(context, "service", false)
        if (isEnable) {
            builder.setContentText("Headset low Battery  : $battery")
            builder.setContentTitle(title)
            val notification = builder.build()
            notification.flags = notification.flags or Notification.FLAG_FOREGROUND_SERVICE
            notificationManager.notify(1, notification)
        }
    }

    /**
     * Runs after the property initializers above, so CHANNEL_ID is already set when the builder
     * and channel use it.
     */
    init {
        val intent: Intent = Intent(context, HomeScreenActivity::class.java)
            .putExtra("optimize", "yes")

        // Tapping starts a fresh task, clearing any existing one, and passes the "optimize" extra
        // to HomeScreenActivity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

        // The branches differ only in adding FLAG_IMMUTABLE to the PendingIntent on API 23 and
        // newer.
        builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.app_icon)
                .setContentTitle(context.resources.getString(com.scwang.wave.R.string.app_name))
                .setContentText("No device connected")
                .setStyle(NotificationCompat.BigTextStyle())
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(true)
                .setContentIntent(
                    PendingIntent.getActivity(
                        context,
                        0,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                ).setOnlyAlertOnce(true)
        } else {
            NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.app_icon)
                .setContentTitle(context.resources.getString(com.scwang.wave.R.string.app_name))
                .setContentText("No device connected")
                .setStyle(NotificationCompat.BigTextStyle())
                .setAutoCancel(true)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(
                    PendingIntent.getActivity(
                        context,
                        0,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                    )
                ).setOnlyAlertOnce(true)
        }

        notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from API 26. On older versions the builder's channel id is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Battery Notification Channel",
                NotificationManager.IMPORTANCE_HIGH
            )

            // Creating a channel whose id already exists does not change that channel's
            // importance.
            notificationManager.createNotificationChannel(channel)
        }
    }
}
