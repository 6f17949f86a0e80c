package com.braviren.controllers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * NetworkController
 * <p/>
 * Tells whether the device has a network connection.
 */
public class NetworkController {

    /**
     * isConnectingtoInternet
     *
     * @return true when the active network is connected or connecting
     */
    public static boolean isConnectingtoInternet(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return false;
        }
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        // Connecting counts as connected, so true does not promise a request will go through.
        // There is no active network info in airplane mode.
        return info != null && info.isConnectedOrConnecting();
    }
}
