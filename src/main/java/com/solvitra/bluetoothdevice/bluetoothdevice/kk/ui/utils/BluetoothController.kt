package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.utils

/**
 * Handed to a BluetoothDiscoveryDeviceListener through setBluetoothController; nothing else is
 * asked of it.
 */
class BluetoothController
