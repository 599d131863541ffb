/*
 * Starts a battery-service session for one device by disconnecting its headset profile and running
 * a BluetoothBatteryServiceHelper on the hands-free UUID, then connecting the headset again when
 * the session ends. connectDisconnect asks the adapter for a headset profile proxy. The work
 * happens in onServiceConnected, which disconnects the device, builds a helper whose callback
 * wraps btConnectCallback, and calls manageSocket. The wrapping callback connects the headset
 * again on every outcome; on failure or close it also releases the proxy before passing the event
 * on. Progress is forwarded unchanged.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.service

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import java.lang.reflect.Method

internal class BluetoothConnectionManagerBluetooth(
    private val context: Context,
    val btConnectCallback: BluetoothConnectCallback,
    isRegister: Boolean
) : BluetoothToggleConnection {

    /**
     * Holds the helper from the latest call; each onServiceConnected replaces it.
     */
    private var batteryServiceHelper: BluetoothBatteryServiceHelper? = null

    /**
     * Fresh proxy per call, looked up through the headset profile and closed when the session ends.
     */
    override fun connectDisconnect(bluetoothDeviceDetails: BluetoothDeviceDetails) {
        // getProfileProxy answers asynchronously, so connectDisconnect returns before anything is
        // disconnected or connected; results arrive later through btConnectCallback.
        val btManager: BluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        btManager.adapter.getProfileProxy(context.applicationContext, object : BluetoothProfile.ServiceListener {
            override fun onServiceConnected(profile: Int, bluetoothProfile: BluetoothProfile) {
                val mBluetoothHeadset = bluetoothProfile as BluetoothHeadset
                try {
                    // Both methods are looked up by reflection on the proxy's class. If either is
                    // missing, the outer catch ends the attempt, as a failure, before any helper or
                    // socket is created.
                    val connectMethod: Method? = mBluetoothHeadset.javaClass.getDeclaredMethod("connect", BluetoothDevice::class.java)
                    val disconnectMethod: Method? = mBluetoothHeadset.javaClass.getDeclaredMethod("disconnect", BluetoothDevice::class.java)
                    // Disconnects the headset first, so the device's hands-free channel is free
                    // for the helper's own RFCOMM socket.
                    disconnectMethod?.invoke(mBluetoothHeadset, bluetoothDeviceDetails.device)
                    batteryServiceHelper = bluetoothDeviceDetails?.let {
                        BluetoothBatteryServiceHelper(context, object : BluetoothConnectCallback{
                            // onConnected connects the headset again but keeps the proxy open,
                            // unlike the failure and close paths.
                            override fun onConnected(device: BluetoothDeviceDetails, code: Int) {
                                try {
                                    connectMethod?.invoke(mBluetoothHeadset, device.device)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                                btConnectCallback.onConnected(device,code)
                            }

                            override fun onFailure(device: BluetoothDeviceDetails, code: Int) {
                                try {
                                    connectMethod?.invoke(mBluetoothHeadset, device.device)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                                // The proxy is released before the outer callback hears of the
                                // failure, so the outer listener sees the event only after
                                // cleanup.
                                btManager.adapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset)
                                btConnectCallback.onFailure(device,code)
                            }

                            // Progress values pass through unchanged, including -1 after an ERROR
                            // line.
                            override fun sendProgress(device: BluetoothDeviceDetails, progress: Int) {
                                btConnectCallback.sendProgress(device,progress)
                            }

                            override fun onSessionClosed(device: BluetoothDeviceDetails) {
                                try {
                                    // The session is over: the headset profile is connected again.
                                    connectMethod?.invoke(mBluetoothHeadset, device.device)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                                btManager.adapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset)
                                btConnectCallback.onSessionClosed(device)
                            }

                        })
                    }
                    try {
                        // The headset stays disconnected while the socket is in use; the session's end
                        // connects it again.
                        if (batteryServiceHelper != null) {
                            batteryServiceHelper!!.manageSocket(
                                bluetoothDeviceDetails,
                                BluetoothBatteryLevelService.HANDS_FREE_UUID
                            )
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // If starting the helper throws, the headset is connected again; a failure
                        // there goes to the outer catch.
                        connectMethod?.invoke(mBluetoothHeadset, bluetoothDeviceDetails.device)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    btManager.adapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset)
                    // Code 9 here is the same code the helper uses for a socket that could not be
                    // created or connected, so callers see one code for both.
                    btConnectCallback.onFailure(bluetoothDeviceDetails, 9)
                }
            }

            // Nothing is done when the headset service goes away; a session in progress keeps its
            // proxy reference.
            override fun onServiceDisconnected(profile: Int) {}
        }, BluetoothProfile.HEADSET)
    }

}
