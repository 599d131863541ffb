/*
 * Checks the widget provider's lifecycle. Placing a widget turns on the "widgetUpdate" preference
 * and schedules a repeating two-minute alarm that sends "update" to BluetoothAlarmReceiver. That
 * receiver then draws the widget empty, because no device is selected. Disabling the widget turns
 * the preference off and leaves no alarm scheduled.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.widget;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import com.solvitra.bluetoothdevice.batterylevel.kk.R;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.TestHost;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.receiver.BluetoothAlarmReceiver;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.utils.BluetoothSharedPrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLauncherAppWidgetManager.class)
public class BluetoothUpdatingWidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void placingTheWidgetDrawsItAndKeepsTheAlarmUntilItIsRemoved() {
        TestHost.grantAllPermissions();
        TestHost.bluetoothOn();
        // Kept so the same shadow can be checked after the disable, when the alarm must be gone.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        // The launcher places the widget: APPWIDGET_ENABLED, then APPWIDGET_UPDATE.
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(BluetoothUpdatingWidget.class, R.layout.widget_broadcast);
        // The provider's broadcasts are queued on the main looper, so nothing is scheduled or
        // drawn until it is drained.
        shadowOf(getMainLooper()).idle();

        assertTrue(BluetoothSharedPrefsUtils.Companion.getBooleanPreference(app, "widgetUpdate", false));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // 2 * 60 * 1000 = 120000 ms between repeats.
        assertEquals(2 * 60 * 1000, alarm.getIntervalMs());
        // The intent saved in the alarm's PendingIntent is what fires each interval.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("update", fired.getAction());
        assertEquals(BluetoothAlarmReceiver.class.getName(), fired.getComponent().getClassName());
        // No device selected yet: BluetoothAlarmReceiver drew the widget as empty.
        assertEquals("0 Connected | ? | Disconnected", ShadowLauncherAppWidgetManager.lastTexts(app));

        // The last widget is removed.
        new BluetoothUpdatingWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));

        // The default of true makes this pass only if the preference was stored as false.
        assertFalse(BluetoothSharedPrefsUtils.Companion.getBooleanPreference(app, "widgetUpdate", true));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
