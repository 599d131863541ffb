/*
 * Checks the unpaired-device history screen. An unpair done from the paired-devices screen must be
 * recorded with its name, address and time. Single and bulk deletes each go through a confirm
 * dialog and then update the list. An empty history shows a message in place of the list and the
 * delete-all button. Records come either from the real unpair flow or directly from the
 * companion's recordUnpairedDevice. open() idles the main looper so the list is filled before any
 * rows are read.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.activity;

import static android.os.Looper.getMainLooper;
import static com.solvitra.bluetoothdevice.bluetoothdevice.kk.TestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.solvitra.bluetoothdevice.batterylevel.kk.R;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aDeviceUnpairedInTheAppIsListedWithNameAddressAndTime() throws Exception {
        TestHost.grantAllPermissions();
        TestHost.bluetoothOn();
        BluetoothDevice buds = TestHost.bondedDevice("00:11:22:33:44:55", "Buds", BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES, 80, true);
        shadowOf(buds).setCreatedBond(true);
        BluetoothPairDeviceActivity paired = Robolectric.buildActivity(BluetoothPairDeviceActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        // The shown time has whole-second precision, so the lower bound is cut to the second: 1700
        // ms becomes 1000 ms, and a record shown at that second still passes.
        long before = System.currentTimeMillis() / 1000 * 1000; // the wall clock may tick during the unpair
        // The unpair goes through the row's unpair link and then the Yes button of its
        // confirmation dialog.
        row(paired.findViewById(R.id.rvPairedDevice), 0).findViewById(R.id.tvUnpair).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        long after = System.currentTimeMillis();

        HistoryActivity history = open();
        assertEquals(View.GONE, history.findViewById(R.id.tvNoDevices).getVisibility());
        View entry = row(history.findViewById(R.id.rvDevices), 0);
        assertEquals("Buds", text(entry, R.id.deviceName));
        assertEquals("00:11:22:33:44:55", text(entry, R.id.deviceAddress));
        // The shown time is parsed back with the same pattern and the default locale; the result
        // must fall between the two clock readings.
        long unpairedAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(text(entry, R.id.tvTimestamp)).getTime();
        assertTrue(before <= unpairedAt && unpairedAt <= after);
    }

    @Test
    public void deletingOneAfterConfirmingAndDeletingAllUpdateTheListAndTheEmptyState() {
        // The Buds record ends up at position 0, as the later delete of row 0 leaving Watch shows.
        HistoryActivity.Companion.recordUnpairedDevice(app, TestHost.device("00:00:00:00:00:01", "Buds", BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES));
        HistoryActivity.Companion.recordUnpairedDevice(app, TestHost.device("00:00:00:00:00:02", "Watch", BluetoothClass.Device.WEARABLE_WRIST_WATCH));
        HistoryActivity history = open();
        RecyclerView list = history.findViewById(R.id.rvDevices);
        assertEquals(2, list.getAdapter().getItemCount());

        row(list, 0).findViewById(R.id.btnDelete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Do you want to delete this record?", text(confirm.findViewById(android.R.id.content), R.id.tvConfirmMessage));
        // Answering No must leave both records in place.
        confirm.findViewById(R.id.btnNo).performClick();
        assertEquals(2, list.getAdapter().getItemCount());

        row(list, 0).findViewById(R.id.btnDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        // Idling lets any work the delete posted to the main looper run before the count is read.
        shadowOf(getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Watch", text(row(list, 0), R.id.deviceName));

        history.findViewById(R.id.btnDeleteAll).performClick();
        // Delete-all has its own confirmation text, separate from the single-delete one.
        confirm = ShadowDialog.getLatestDialog();
        assertEquals("Do you want to delete all records?", text(confirm.findViewById(android.R.id.content), R.id.tvConfirmMessage));
        confirm.findViewById(R.id.btnYes).performClick();
        assertEmptyState(history);

        // Nothing is left when the screen opens again.
        assertEmptyState(open());
    }

    @Test
    public void withNoHistoryTheScreenSaysSo() {
        assertEmptyState(open());
    }

    /**
     * The empty state is the message being visible while both the list and the delete-all button
     * are gone.
     */
    private static void assertEmptyState(HistoryActivity history) {
        assertEquals(View.VISIBLE, history.findViewById(R.id.tvNoDevices).getVisibility());
        assertEquals(View.GONE, history.findViewById(R.id.rvDevices).getVisibility());
        assertEquals(View.GONE, history.findViewById(R.id.btnDeleteAll).getVisibility());
    }

    private static HistoryActivity open() {
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return history;
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, so reading a
     * row that is off screen throws here.
     */
    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
