/*
 * Forwards changes to system settings, for one audio stream type, to a volume-change listener.
 * register builds a BluetoothAudioVolumeContentObserver from a Handler, the AudioManager, the
 * stream type and the listener, then registers it with the content resolver. unregister detaches
 * it.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.audio;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;

import com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.common.BluetoothAudioVolumeContentObserver;

public class BluetoothAudioVolumeObserver
{
	private final Context mContext;
	private BluetoothAudioVolumeContentObserver mBtAudioVolumeContentObserver;
	private final AudioManager mAudioManager;
	public BluetoothAudioVolumeObserver(Context context)
	{
		mContext = context;
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}
	public void register(int streamType, BluetoothOnAudioVolumeChangedListener listener)
	{
		// new Handler() binds to the calling thread's Looper, so register needs a thread that has
		// one, and the observer's callbacks run on that thread.
		mBtAudioVolumeContentObserver = new BluetoothAudioVolumeContentObserver(new Handler(), mAudioManager, streamType, listener);
		// Passing true also reports changes to URIs beneath Settings.System.CONTENT_URI, such as
		// individual settings.
		mContext.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, mBtAudioVolumeContentObserver);
	}
	public void unregister()
	{
		if (mBtAudioVolumeContentObserver != null)
		{
			mContext.getContentResolver().unregisterContentObserver(mBtAudioVolumeContentObserver);
			// Clearing the field turns a repeated unregister call into a no-op.
			mBtAudioVolumeContentObserver = null;
		}
	}
}
