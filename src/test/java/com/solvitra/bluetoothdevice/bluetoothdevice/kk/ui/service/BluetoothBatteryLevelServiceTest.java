/*
 * Drives the hands-free session of BluetoothBatteryLevelService over a Robolectric Bluetooth
 * socket. The test writes the headset's AT commands into the socket's input feeder and reads the
 * app's replies from its output sink. A receiver registered in setUp collects the "progress" and
 * "level" extras of "com.battery.Level" into lists, and each test waits on those lists. The checks
 * cover the progress steps 20, 25 and 50, level 57, the answers to BRSF, CIND and CHLD, and the
 * widget redraw and stop. They also cover the headset profile giving up the link during the
 * session, and the -1 outcomes for an ERROR reply or a socket that cannot connect.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import com.solvitra.bluetoothdevice.bluetoothdevice.kk.TestHost;
import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.widget.ShadowLauncherAppWidgetManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLauncherAppWidgetManager.class)
public class BluetoothBatteryLevelServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Progress values in broadcast order; -1 marks a failed session.
     */
    private final List<Integer> progress = new ArrayList<>();
    /**
     * Level values in broadcast order; tests read the first one.
     */
    private final List<Integer> levels = new ArrayList<>();
    private BluetoothSocket socket;
    private BluetoothDevice headset;
    private BluetoothHeadset headsetProxy;

    @Before
    public void setUp() throws IOException {
        headset = TestHost.pickedHeadset();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter reports the headset profile connected, which the service sees before it
        // opens its session.
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        headsetProxy = Shadow.newInstanceOf(BluetoothHeadset.class);
        // The service's proxy request gets this object, so the test can read and set its
        // connection state for the headset.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headsetProxy);
        // The hands-free link the session opens (the host hands out one socket).
        socket = headset.createRfcommSocketToServiceRecord(BluetoothBatteryLevelService.HANDS_FREE_UUID);
        ContextCompat.registerReceiver(app, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // One intent may carry either extra or both; the 0 defaults are never used,
                // because each read follows hasExtra.
                if (intent.hasExtra("progress")) progress.add(intent.getIntExtra("progress", 0));
                if (intent.hasExtra("level")) levels.add(intent.getIntExtra("level", 0));
            }
        }, new IntentFilter("com.battery.Level"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Test
    public void theSessionAnswersTheHeadsetAndTheLevelReachesTheWidget() throws Exception {
        // The headset's commands, then it drops the link (its side of the stream ends).
        Thread headsetSide = new Thread(() -> feed("AT+BRSF=159\r\nAT+CIND=?\r\nAT+CIND?\r\nAT+CMER=3,0,0,1\r\nAT+CHLD=?\r\n"));
        headsetSide.start();
        // Joined before the service starts, so the whole command script is already buffered when
        // the session reads it.
        headsetSide.join();

        // AppBluetoothService starts it for the selected device.
        Robolectric.buildService(BluetoothBatteryLevelService.class).create().startCommand(0, 1);
        waitUntil(() -> !levels.isEmpty());

        // The exact list: no other progress value arrived before the first level did.
        assertEquals(Arrays.asList(20, 25, 50), progress);
        assertEquals(57, (int) levels.get(0));
        String replies = replies();
        // Each reply is framed with CRLF before and after, and is followed by a separate OK.
        assertTrue(replies, replies.contains("\r\n+BRSF:0\r\n\r\nOK\r\n"));
        assertTrue(replies, replies.contains("+CIND:(\"service\",(0-1)),(\"callheld\",(0-2)),(\"call\",(0-1)),(\"callsetup\",(0-3)),(\"battchg\",(0-5))"));
        assertTrue(replies, replies.contains("+CIND:0,0,0,0,0,0,0"));
        assertTrue(replies, replies.contains("+CHLD:0"));
        // BluetoothAlarmReceiver (the manifest's) shows the level and stops the service.
        assertEquals("Headset | 57 | Connected", ShadowLauncherAppWidgetManager.lastTexts(app));
        // The service was stopped, by BluetoothAlarmReceiver according to the comment above.
        assertEquals(BluetoothBatteryLevelService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void theHeadsetClosingItsEndEndsTheSessionWithTheLevel() throws Exception {
        // The profile reports the headset connected before the session starts.
        shadowOf(headsetProxy).addConnectedDevice(headset);
        Robolectric.buildService(BluetoothBatteryLevelService.class).create().startCommand(0, 1);
        // The headset profile leaves the link to the session's socket until the session ends.
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, headsetProxy.getConnectionState(headset));
        feed("AT+BRSF=159\r\n");
        // Closing the feeder ends the stream on the session's side after its one command.
        shadowOf(socket).getInputStreamFeeder().close();
        waitUntil(() -> !levels.isEmpty());

        assertEquals(57, (int) levels.get(0));
        // Once the session ends, the headset profile reports the device connected again.
        assertEquals(BluetoothProfile.STATE_CONNECTED, headsetProxy.getConnectionState(headset));
    }

    @Test
    public void anErrorFromTheHeadsetEndsTheSessionWithProgressMinusOne() throws Exception {
        Robolectric.buildService(BluetoothBatteryLevelService.class).create().startCommand(0, 1);
        // The headset answers with ERROR after its first command.
        feed("AT+BRSF=159\r\nERROR\r\n");
        waitUntil(() -> progress.contains(-1));

        assertEquals(-1, (int) progress.get(progress.size() - 1));
        // The session writes AT+RESET to the headset before ending.
        assertTrue(replies().contains("AT+RESET"));
    }

    @Test
    public void aLinkThatCannotBeOpenedFailsTheSession() throws Exception {
        // The host refuses to connect a closed socket.
        socket.close();
        Robolectric.buildService(BluetoothBatteryLevelService.class).create().startCommand(0, 1);
        waitUntil(() -> progress.contains(-1));

        // Only -1: no progress steps are reported when the link never opens.
        assertEquals(Arrays.asList(-1), progress);
    }

    /**
     * Writes the commands as ASCII. IOException is rethrown unchecked so the lambda in the first
     * test can call this method.
     */
    private void feed(String lines) {
        try {
            shadowOf(socket).getInputStreamFeeder().write(lines.getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** What the app wrote to the headset. */
    private String replies() throws IOException {
        // Reads whatever is buffered now; the reads consume it, so a second call sees only newer
        // bytes.
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        int read = sink.read(bytes);
        // read returns -1 on an empty, ended stream, so max keeps the length at zero.
        return new String(bytes, 0, Math.max(read, 0), StandardCharsets.US_ASCII);
    }

    /** The session runs on its own threads; their broadcasts land on the main looper. */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Drains the main looper once before polling, then every 10 ms for up to 10 s, and fails
        // with the message if the condition still does not hold.
        long end = System.currentTimeMillis() + 10000;
        shadowOf(getMainLooper()).idle();
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue("the session did not report in time", done.getAsBoolean());
    }
}
