/*
 * Watches for content change notifications and rereads one audio stream's volume from AudioManager
 * on each one. The listener is called with the volume and the stream's maximum only when the
 * volume differs from the last one seen.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.common

import android.database.ContentObserver
import android.media.AudioManager
import android.net.Uri
import android.os.Handler

import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.audio.BluetoothOnAudioVolumeChangedListener

class BluetoothAudioVolumeContentObserver(
    handler: Handler,
    private val audioManager: AudioManager,
    private val audioStreamType: Int,
    private val listener: BluetoothOnAudioVolumeChangedListener?,
) : ContentObserver(handler) {
    /**
     * The starting value is read at construction, so a first change from 7 to 7 is skipped and a
     * change from 7 to 8 is reported.
     */
    private var lastVolume = audioManager.getStreamVolume(audioStreamType)

    override fun deliverSelfNotifications(): Boolean {
        return super.deliverSelfNotifications()
    }

    override fun onChange(self: Boolean, uri: Uri?) {
        // With a null listener, nothing is read and lastVolume keeps its starting value.
        listener?.let {
            val maxVol = audioManager.getStreamMaxVolume(audioStreamType)
            val currentVol = audioManager.getStreamVolume(audioStreamType)

            if (currentVol != lastVolume) {
                lastVolume = currentVol
                it.onAudioVolumeChanged(currentVol, maxVol)
            }
        }
    }
}
