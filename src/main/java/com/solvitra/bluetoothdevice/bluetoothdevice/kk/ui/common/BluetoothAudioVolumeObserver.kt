/*
 * Builds a volume content observer for a chosen stream and subscribes it to every Settings.System
 * change, descendants included. unregister detaches that observer. Call unregister before
 * registering again, because register replaces the stored observer without detaching the previous
 * one.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.common

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.provider.Settings

import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.audio.BluetoothOnAudioVolumeChangedListener

class BluetoothAudioVolumeObserver(private val context: Context) {
    private var btAudioVolumeContentObserver: BluetoothAudioVolumeContentObserver? = null
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    fun register(volumeStreamType: Int, listener: BluetoothOnAudioVolumeChangedListener) {
        // Handler() binds to the calling thread's Looper, so register must run on a thread that
        // has one, and onChange is delivered there.
        btAudioVolumeContentObserver = BluetoothAudioVolumeContentObserver(
            Handler(),
            audioManager,
            volumeStreamType,
            listener
        )
        context.contentResolver.registerContentObserver(
            Settings.System.CONTENT_URI,
            true,
            btAudioVolumeContentObserver!!
        )
    }

    fun unregister() {
        btAudioVolumeContentObserver?.let {
            context.contentResolver.unregisterContentObserver(it)
            // Cleared so that a second unregister call does nothing.
            btAudioVolumeContentObserver = null
        }
    }
}
