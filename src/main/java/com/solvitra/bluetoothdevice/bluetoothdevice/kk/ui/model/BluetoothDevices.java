package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.model;

import android.bluetooth.BluetoothClass;

import com.solvitra.bluetoothdevice.batterylevel.kk.R;

/**
 * Holds one scanned device and turns its RSSI into a rough distance, percentage and level.
 */
public class BluetoothDevices {

    private String name;

    private final String address;

    private int rssi;

    private int type;

    private double Latitude;

    private long timeOff;

    private static final double DISTANCE_MAX = 30;

    private long firstTime;

    private long lastTime;
    private double longitude;
    private boolean isOnline = true;

    /**
     * The type stays 0, which getImage maps to the headphone image. A null name is kept as is.
     */
    public BluetoothDevices(String name, String address, int rssi)
    {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
    }

    public BluetoothDevices(String name, String address, int rssi, int type)
    {
        this.name = name;
//        if the device name is null then use Unknown
        if(name == null)
            this.name = "Unknown";
        this.address = address;
        this.rssi = rssi;
        this.type = type;
    }

    public long getFirstTime() {
        return firstTime;
    }

    public void setFirstTime(long firstTime) {
        this.firstTime = firstTime;
    }

    public long getLastTime() {
        return lastTime;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return Latitude;
    }

    public void setLatitude(double latitude) {
        Latitude = latitude;
    }
    public void setOnline(boolean online) {
        isOnline = online;
    }

    public void setTimeOff(long timeOff)
    {
        this.timeOff = timeOff;
    }

    public boolean isOnline() {
        return isOnline;
    }

    public long getTimeOff()
    {
        return timeOff;
    }

    public int getType()
    {
        return type;
    }

    /**
     * Returns the name
     * @return string
     */
     public String getName()
    {
        return name;
    }

    /**
     * Returns the address
     * @return string
     */
     public String getAddress()
    {
        return address;
    }

    /**
     * Returns the image
     * @return int
     */

     public int getImage()
    {
        // Types are Bluetooth class-of-device values. Any type not listed, including 0, falls to
        // the headphone image.
        switch (getType())
        {
            case BluetoothClass.Device.COMPUTER_UNCATEGORIZED:
            case BluetoothClass.Device.COMPUTER_DESKTOP:
            case BluetoothClass.Device.COMPUTER_SERVER:
            case BluetoothClass.Device.COMPUTER_LAPTOP:
            case BluetoothClass.Device.COMPUTER_HANDHELD_PC_PDA:
            case BluetoothClass.Device.COMPUTER_PALM_SIZE_PC_PDA:
            case BluetoothClass.Device.COMPUTER_WEARABLE:
                return R.drawable.laptop_img; // COMPUTER
            case BluetoothClass.Device.PHONE_UNCATEGORIZED:
            case BluetoothClass.Device.PHONE_CELLULAR:
            case BluetoothClass.Device.PHONE_CORDLESS:
            case BluetoothClass.Device.PHONE_SMART:
            case BluetoothClass.Device.PHONE_MODEM_OR_GATEWAY:
            case BluetoothClass.Device.PHONE_ISDN:
                return R.drawable.phone_img; // PHONE
            case BluetoothClass.Device.WEARABLE_UNCATEGORIZED:
            case BluetoothClass.Device.WEARABLE_WRIST_WATCH:
            case BluetoothClass.Device.WEARABLE_PAGER:
            case BluetoothClass.Device.WEARABLE_JACKET:
            case BluetoothClass.Device.WEARABLE_HELMET:
            case BluetoothClass.Device.WEARABLE_GLASSES:
                return R.drawable.watch_img; // WEARABLE
            default:
                return R.drawable.headphone_img; // AUDIO/VIDEO and others
        }
    }

    /**
     * Sets the rssi
     * @param rssi rssi
     */
    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    /**
     * Returns the distance the user is from the device
     * @return double distance
     */
    public double getDistances()
    {
        // An RSSI of 0 is treated as no reading and placed just beyond the maximum, so percent and
        // level both give 0.
        if (rssi == 0)
            return DISTANCE_MAX + 1;
        int txPower = -69;
        // Path-loss model with -69 dBm expected at one metre and exponent 2. For example, RSSI -69
        // gives 1.0 and RSSI -89 gives 10.0.
        return Math.pow(10d, ((double) txPower - rssi) / (10 * 2));
    }

    /**
     * Returns the percentage of distance from user to beacon
     * If the distance is bigger to the maximum distance the function returns 0%
     * If the distance is 0, the user is next to the beacon then it returns 100%
     * @return int percentage
     */
    public int getPercent()
    {
        if (getDistances() > DISTANCE_MAX)
        {
            return 0;
        }
        else if (getDistances() == 0)
        {
            return 100;
        }
        else
        {
            // DISTANCE_MAX is a double, so 100 / 30 stays 3.33. A distance of 10 gives 66.67,
            // truncated to 66.
            return (int) (100 - getDistances() * (100 / DISTANCE_MAX));
        }
    }

    /**
     * Returns the level of distance from user to beacon
     * If the distance is bigger to the maximum distance the function returns 0
     * Beyond 1/2 of the maximum range it returns 1
     * Beyond 1/3 of the maximum range it returns 2
     * Beyond 1/6 of the maximum range it returns 3
     * Any closer positive distance returns 4, otherwise 0
     * @return int level
     */
    public int getLevel()
    {
        // Thresholds are 30, 15, 10 and 5, checked from far to near. A distance of 12 gives level
        // 2.
        if (getDistances() > DISTANCE_MAX) {
            return 0;
        } else if (getDistances() > DISTANCE_MAX / 2) {
            return 1;
        } else if (getDistances() > DISTANCE_MAX / 3) {
            return 2;
		}else if(getDistances() > DISTANCE_MAX / 6) {
			return 3;
		}else if(getDistances() > 0) {
			return 4;
		} else {
            return 0;
        }
    }
}
