/*
 * Wraps a BluetoothDevice with two mutable flags, pending and handled, and guards reads of its
 * name and service UUIDs so that a missing value or a thrown exception yields a fallback instead
 * of propagating. Equality and hashing depend only on the wrapped device, so two wrappers of one
 * device collide as set or map keys even when their flags differ.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.service

import android.bluetooth.BluetoothDevice

class BluetoothDeviceDetails(private val bluetoothDevice: BluetoothDevice) {

    /**
     * Starts false, so a new wrapper reports isNotPending() as true until setPending(true) is
     * called.
     */
    private var pending = false
    /**
     * Starts false and changes only through setHandled.
     */
    private var handled = false

    val device: BluetoothDevice
        get() = bluetoothDevice

    /**
     * Falls back to "UNKNOWN" both when the platform reports no name and when reading the name
     * throws.
     */
    val name: String
        get() {
            return try {

                bluetoothDevice.name ?: "UNKNOWN"
            } catch (ignored: Exception) {
                "UNKNOWN"
            }
        }

    fun setPending(pending: Boolean) {
        this.pending = pending
    }

    // Reports the inverse of the stored flag
    fun isNotPending(): Boolean {
        return !pending
    }

    fun setHandled(handled: Boolean) {
        this.handled = handled
    }

    fun isHandled(): Boolean {
        return handled
    }

    /**
     * Clears the pending flag, so isNotPending then returns true.
     */
    fun clearPending(data: Int) {
        pending = false
    }

    /**
     * True only if the device's UUID array is non-null and contains the hands-free UUID; a null
     * array or any exception gives false.
     */
    fun hasHandsFreeUuid(): Boolean {
        return try {
            bluetoothDevice.uuids?.any {
                it.uuid == BluetoothBatteryLevelService.HANDS_FREE_UUID
            } ?: false
        } catch (ignored: Exception) {
            false
        }
    }

    /**
     * Same lookup as hasHandsFreeUuid, matched against the battery service UUID.
     */
    fun hasBatteryServiceUuid(): Boolean {
        return try {
            bluetoothDevice.uuids?.any {
                it.uuid == BluetoothBatteryLevelService.BATTERY_SERVICE_UUID
            } ?: false
        } catch (ignored: Exception) {
            false
        }
    }

    /**
     * Same lookup again, matched against the battery level UUID.
     */
    fun hasBatteryLevelUuid(): Boolean {
        return try {
            bluetoothDevice.uuids?.any {
                it.uuid == BluetoothBatteryLevelService.BATTERY_LEVEL_UUID
            } ?: false
        } catch (ignored: Exception) {
            false
        }
    }

    /**
     * Compares only the wrapped devices and ignores both flags, which matches the hashCode below.
     */
    override fun equals(other: Any?): Boolean {
        if (other is BluetoothDeviceDetails) {
            return other.device == device
        }
        return false
    }

    override fun hashCode(): Int {
        return bluetoothDevice.hashCode()
    }

    fun setaBoolean2(aBoolean: Boolean) = Unit
    fun setAint1(aint: Int) = Unit
}
