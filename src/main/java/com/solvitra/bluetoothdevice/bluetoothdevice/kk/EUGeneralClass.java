package com.solvitra.bluetoothdevice.bluetoothdevice.kk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * General helpers for the ad and consent flow.
 */
public class EUGeneralClass {

    /**
     * True when the active network is connected. Ads and consent are only requested then.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
