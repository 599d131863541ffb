/*
 * Holds one Bluetooth device's name, MAC string, icon resource id, bond state, service UUIDs,
 * BluetoothDevice handle and battery level. The constructor sets everything except battery_level,
 * which stays 0 until setBattery_level is called.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.model;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import java.io.Serializable;

public class BluetoothModel implements Serializable
{
	/**
	 * These fields are package-private, so code in the same package can read or change them
	 * without the accessors.
	 */
	String bluetoothName;
	String bluetoothDeviceMAC;
	int deviceIcon;
	float battery_level;
	public BluetoothModel(String bluetoothName, String bluetoothDeviceMAC, int deviceIcon, BluetoothDevice bluetoothDevice, int bondState, ParcelUuid[] UUID)
	{
		this.bluetoothName = bluetoothName;
		this.bluetoothDeviceMAC = bluetoothDeviceMAC;
		this.deviceIcon = deviceIcon;
		this.bluetoothDevice = bluetoothDevice;
		this.bondState = bondState;
		this.UUID = UUID;
	}

	/**
	 * Returns the stored array itself, so changes a caller makes to its elements also change this
	 * model.
	 */
	public ParcelUuid[] getUUID()
	{
		return UUID;
	}

	public void setUUID(ParcelUuid[] UUID)
	{
		this.UUID = UUID;
	}

	int bondState;
	/**
	 * Both transient fields are skipped by Java serialization, so a deserialized copy has null
	 * UUIDs and a null BluetoothDevice. Its name, MAC, icon, bond state and battery level are
	 * still kept.
	 */
	transient ParcelUuid UUID[];
	transient BluetoothDevice bluetoothDevice;
	public int getBondState()
	{
		return bondState;
	}
	public void setBondState(int bondState)
	{
		this.bondState = bondState;
	}
	public String getBluetoothName()
	{
		return bluetoothName;
	}

	public void setBluetoothName(String bluetoothName)
	{
		this.bluetoothName = bluetoothName;
	}

	public String getBluetoothDeviceMAC()
	{
		return bluetoothDeviceMAC;
	}

	public void setBluetoothDeviceMAC(String bluetoothDeviceMAC)
	{
		this.bluetoothDeviceMAC = bluetoothDeviceMAC;
	}

	public int getDeviceIcon() {
		return deviceIcon;
	}

	public void setDeviceIcon(int deviceIcon) {
		this.deviceIcon = deviceIcon;
	}

	public BluetoothDevice getBluetoothDevice()
	{
		return bluetoothDevice;
	}

	public void setBluetoothDevice(BluetoothDevice bluetoothDevice)
	{
		this.bluetoothDevice = bluetoothDevice;
	}

	public float getBattery_level() {
		return battery_level;
	}

	public void setBattery_level(float battery_level) {
		this.battery_level = battery_level;
	}
}
