/*
 * Callback that receives a stream's new volume together with that stream's maximum volume.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.audio

interface BluetoothOnAudioVolumeChangedListener {
    fun onAudioVolumeChanged(volume: Int, maxVolume: Int)
}
