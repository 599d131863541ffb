/*
 * Wraps an IBinder so a caller can invoke one remote method, passing an optional BluetoothDevice
 * under the android.bluetooth.IBluetoothHeadset interface token. asInterface either returns an
 * object already living in this process or builds a Proxy, which writes the device into a Parcel,
 * transacts and checks the reply.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.BluetoothConnection

import android.bluetooth.BluetoothDevice
import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel

interface BluetoothConnectDisconnectInterface : IInterface {
    fun connectDisconnect(bluetoothDevice: BluetoothDevice?)

    abstract class Stub : Binder(),
        BluetoothConnectDisconnectInterface {

        private class Proxy(private val iBinder: IBinder) :
            BluetoothConnectDisconnectInterface {
            // Sends transaction 2 to the remote IBluetoothHeadset binder
            override fun connectDisconnect(bluetoothDevice: BluetoothDevice?) {
                var _data = Parcel.obtain()
                var _reply = Parcel.obtain()
                try {
                    _data.writeInterfaceToken("android.bluetooth.IBluetoothHeadset")
                    // A leading int flag tells the receiver whether a device follows: 1 then the
                    // parceled device, or 0 alone for null.
                    if (bluetoothDevice != null) {
                        _data.writeInt(1)
                        bluetoothDevice.writeToParcel(_data, 0)
                    } else {
                        _data.writeInt(0)
                    }
                    iBinder.transact(2, _data, _reply, 0)
                    // Rethrows any exception the remote side wrote into the reply.
                    _reply.readException()
                } catch (e: Throwable) {
                    // Both parcels go back to the pool before rethrowing (a RemoteException too,
                    // so the caller learns the call failed), so they are never leaked.
                    _reply.recycle()
                    _data.recycle()
                    throw e
                }
                // Success path recycles both parcels.
                _reply.recycle()
                _data.recycle()
            }

            override fun asBinder(): IBinder {
                return iBinder
            }
        }

        companion object {
            fun asInterface(iBinder: IBinder?): BluetoothConnectDisconnectInterface? {
                if (iBinder == null) {
                    return null
                }
                val iInterface = iBinder.queryLocalInterface("android.bluetooth.IBluetoothHeadset")
                // Falls back to a Proxy when no local object of this interface type is registered.
                return if (iInterface != null && iInterface is BluetoothConnectDisconnectInterface) iInterface else Proxy(
                    iBinder
                )
            }
        }
    }
}
