/*
 * Checks the settings screen's two switches against the default shared preferences, along with its
 * privacy and back controls. Turning the service switch off stores false under "service" and stops
 * AppBluetoothService. Turning dark mode on stores true under "DARKMODE" and recreates the screen.
 * After that, the same controller returns a new instance that shows both stored values.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.appcompat.widget.SwitchCompat;

import com.solvitra.bluetoothdevice.batterylevel.kk.R;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.PrivacyPolicyActivity;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.service.AppBluetoothService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences the screen reads, so values written here are what it shows.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void theSwitchesShowAndStoreDarkModeAndTheNotificationService() {
        // commit writes synchronously, so the value is in place before the screen reads it during
        // setup.
        prefs.edit().putBoolean("service", true).commit();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        SwitchCompat darkMode = settings.findViewById(R.id.switchDarkMode);
        SwitchCompat service = settings.findViewById(R.id.switchBle);
        // No DARKMODE value is stored yet, so that switch starts off.
        assertFalse(darkMode.isChecked());
        assertTrue(service.isChecked());

        service.performClick();
        assertFalse(prefs.getBoolean("service", true));
        // Switching the service off stops AppBluetoothService, as the next stopped service
        // recorded on the app shows.
        assertEquals(AppBluetoothService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        darkMode.performClick();
        assertTrue(prefs.getBoolean("DARKMODE", false));
        // The screen reopens in the new mode and shows the stored values.
        shadowOf(getMainLooper()).idle();
        // Idling runs the recreation the dark-mode change set off; the old instance is destroyed,
        // and controller.get() then returns the new one.
        assertTrue(settings.isDestroyed());
        settings = controller.get();
        assertTrue(((SwitchCompat) settings.findViewById(R.id.switchDarkMode)).isChecked());
        assertFalse(((SwitchCompat) settings.findViewById(R.id.switchBle)).isChecked());
    }

    @Test
    public void privacyOpensThePolicyAndBackCloses() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.setting_rel_privacy).performClick();
        assertEquals(PrivacyPolicyActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(R.id.ivBack).performClick();
        // Back finishes the screen rather than starting another one.
        assertTrue(settings.isFinishing());
    }
}
