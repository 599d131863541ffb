package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui

/**
 * A listener that should be called whenever Media Volume is changed.
 */
interface BluetoothOnAudioVolumeChangedListener {

    /**
     * Method called when Bluetooth Volume is changed.
     *
     * @param volume         new volume
     * @param previousVolume previous volume
     */
    fun onAudioVolumeChanged(volume: Int, previousVolume: Int)
}
