/*
 * Checks that BluetoothConnectDisconnect drives the headset and media (A2DP) proxies through
 * Robolectric's shadow adapter. setUp turns Bluetooth on, bonds one headphone device and builds a
 * fresh helper. Each test hands the adapter proxy objects and then reads their connection state
 * back directly. A2dpLinks gives the media proxy a connect and disconnect, so those calls change
 * what getConnectionState reports. Each batch of requests needs offerProxies first, since
 * getProfileProxy can only deliver what the shadow adapter holds.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.BluetoothConnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;

import com.solvitra.bluetoothdevice.bluetoothdevice.kk.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothA2dp;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothConnectDisconnectTest.A2dpLinks.class)
public class BluetoothConnectDisconnectTest {

    /** The media proxy's hidden connect/disconnect, which Robolectric's A2DP shadow lacks. */
    @Implements(BluetoothA2dp.class)
    public static class A2dpLinks extends ShadowBluetoothA2dp {
        @Implementation
        protected boolean connect(BluetoothDevice device) {
            // Recording the device as connected on the shadow is what makes getConnectionState
            // report STATE_CONNECTED afterwards; returning true tells the caller the request went
            // out.
            addDevice(device, BluetoothProfile.STATE_CONNECTED);
            return true;
        }

        @Implementation
        protected boolean disconnect(BluetoothDevice device) {
            // Dropping the device from the shadow makes getConnectionState report
            // STATE_DISCONNECTED, as the first test checks.
            removeDevice(device);
            return true;
        }
    }

    /**
     * A well-formed address; the second test shows that a malformed one makes manageConnection
     * return false.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";

    private BluetoothConnectDisconnect connection;
    private BluetoothDevice device;
    private BluetoothHeadset headset;
    private BluetoothA2dp a2dp;

    @Before
    public void setUp() {
        TestHost.grantAllPermissions();
        TestHost.bluetoothOn();
        device = TestHost.bondedDevice(ADDRESS, "Buds", BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES, 80, false);
        headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        // This instance is backed by A2dpLinks through the class's @Config, so its connect and
        // disconnect take effect.
        a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        connection = new BluetoothConnectDisconnect(RuntimeEnvironment.getApplication());
    }

    /** The system hands out a proxy per request; the helper closes each one after use. */
    private void offerProxies() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
    }

    @Test
    public void connectFlowLinksHeadsetAndMediaAndDisconnectFlowDropsBoth() {
        offerProxies();
        // The device starts unlinked, so a headset request connects it; completeConnection for the
        // headset then also brings up the media link, which is why both states read connected.
        assertTrue(connection.manageConnection(BluetoothProfile.HEADSET, ADDRESS));
        connection.completeConnection(BluetoothProfile.HEADSET, ADDRESS);
        assertEquals(BluetoothProfile.STATE_CONNECTED, headset.getConnectionState(device));
        assertEquals(BluetoothProfile.STATE_CONNECTED, a2dp.getConnectionState(device));

        offerProxies();
        // With both links up, the same call disconnects instead, one call per profile.
        assertTrue(connection.manageConnection(BluetoothProfile.A2DP, ADDRESS));
        assertTrue(connection.manageConnection(BluetoothProfile.HEADSET, ADDRESS));
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, headset.getConnectionState(device));
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, a2dp.getConnectionState(device));
    }

    @Test
    public void requestsThatCannotGoOutReportFalseAndMethod3NeverDropsTheMediaLink() {
        // No proxy for the profile: nothing is sent.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, headset);
        // Only the headset proxy is offered, so an A2DP request cannot go out.
        assertFalse(connection.manageConnection(BluetoothProfile.A2DP, ADDRESS));
        // A malformed address: nothing is sent.
        assertFalse(connection.manageConnection(BluetoothProfile.HEADSET, "not-an-address"));
        // Neither refused request changed the headset link.
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, headset.getConnectionState(device));

        // With the media link already up, completeConnection leaves it up; after a media connect it does nothing.
        shadowOf(a2dp).addDevice(device, BluetoothProfile.STATE_CONNECTED);
        offerProxies();
        connection.completeConnection(BluetoothProfile.HEADSET, ADDRESS);
        assertEquals(BluetoothProfile.STATE_CONNECTED, a2dp.getConnectionState(device));
        shadowOf(a2dp).removeDevice(device);
        offerProxies();
        // The media link was removed just before, and completeConnection after a media connect
        // adds nothing, so the link stays down.
        connection.completeConnection(BluetoothProfile.A2DP, ADDRESS);
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, a2dp.getConnectionState(device));
    }
}
