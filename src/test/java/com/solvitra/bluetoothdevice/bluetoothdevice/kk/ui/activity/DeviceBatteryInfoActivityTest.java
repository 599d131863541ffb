/*
 * Starts the battery details screen with the extras the device lists pass for a connected device.
 * It checks what the screen shows, how its graph grows over time, and how the alert-level toggles
 * are stored. open() builds the screen and idles the main looper so the first graph point exists.
 * The alert test closes one instance and opens a second, which proves the choice is read back from
 * storage under "NOTIFY".
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;
import com.solvitra.bluetoothdevice.batterylevel.kk.R;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ACApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DeviceBatteryInfoActivityTest {

    /**
     * The six alert toggles; after any pick, exactly one of them is expected to be checked.
     */
    private static final int[] ALERTS = {R.id.rbNone, R.id.rbTen, R.id.rbTwenty, R.id.rbThirty, R.id.rbFourty, R.id.rbFifty};

    /** Started as the device lists start it for a connected device. */
    private static ActivityController<DeviceBatteryInfoActivity> open() {
        // The level extra of 85 is what the screen shows as "85%" and plots as each point's y
        // value.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceBatteryInfoActivity.class)
                .putExtra("device_name", "Buds")
                .putExtra("device_address", "00:11:22:33:44:01")
                .putExtra("ICON", R.drawable.headphone_img)
                .putExtra("device_battery_level", 85);
        ActivityController<DeviceBatteryInfoActivity> controller = Robolectric.buildActivity(DeviceBatteryInfoActivity.class, intent).setup();
        shadowOf(getMainLooper()).idle();
        return controller;
    }

    /**
     * The id must belong to a TextView, or the cast throws.
     */
    private static String text(DeviceBatteryInfoActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheDeviceItWasGivenAndGraphsItsLevelEveryTwoSeconds() {
        DeviceBatteryInfoActivity screen = open().get();

        assertEquals("Buds", text(screen, R.id.tvDeviceName));
        assertEquals("00:11:22:33:44:01", text(screen, R.id.tvDeviceAddress));
        assertEquals("85%", text(screen, R.id.tvBatteryLevel));
        assertEquals(R.drawable.headphone_img,
                shadowOf(((ImageView) screen.findViewById(R.id.ivDeviceIcon)).getDrawable()).getCreatedFromResId());

        LineChart graph = screen.findViewById(R.id.batteryGraph);
        LineDataSet points = graph.getData().getDataSetByIndex(0);
        // Right after opening there is one point; advancing the main looper clock by two seconds
        // adds exactly one more.
        assertEquals(1, points.getEntryCount());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(2, points.getEntryCount());
        // A delta of 0 makes these exact float comparisons: the second point sits exactly 2 to the
        // right of the first.
        assertEquals(points.getEntryForIndex(0).getX() + 2f, points.getEntryForIndex(1).getX(), 0f);
        assertEquals(85f, points.getEntryForIndex(1).getY(), 0f);
        // The x axis shows the last minute up to the newest point.
        float newest = points.getEntryForIndex(1).getX();
        assertEquals(newest, graph.getXAxis().getAxisMaximum(), 0f);
        // The visible window is 60 wide and ends at the newest point, so a newest x of 2 gives an
        // axis from -58 to 2.
        assertEquals(newest - 60f, graph.getXAxis().getAxisMinimum(), 0f);
    }

    @Test
    public void pickingAnAlertLevelStoresItUnchecksTheOthersAndComesBackOnReopen() {
        ActivityController<DeviceBatteryInfoActivity> first = open();
        ((ToggleButton) first.get().findViewById(R.id.rbTen)).performClick();
        ((ToggleButton) first.get().findViewById(R.id.rbThirty)).performClick();
        // The stored value is the percentage as a string.
        assertEquals("30", ACApplication.getInstance().getString("NOTIFY", ""));
        for (int id : ALERTS) {
            // Each toggle must be checked only if it is Thirty, so the second click unchecked Ten.
            assertEquals(id == R.id.rbThirty, ((ToggleButton) first.get().findViewById(id)).isChecked());
        }

        ((ToggleButton) first.get().findViewById(R.id.rbNone)).performClick();
        // None stores the literal "NONE" rather than a number.
        assertEquals("NONE", ACApplication.getInstance().getString("NOTIFY", ""));
        // The first instance is torn down first, so the reopened screen can only get the choice
        // from storage.
        first.pause().stop().destroy();

        DeviceBatteryInfoActivity reopened = open().get();
        assertTrue(((ToggleButton) reopened.findViewById(R.id.rbNone)).isChecked());
        assertFalse(((ToggleButton) reopened.findViewById(R.id.rbThirty)).isChecked());
    }
}
