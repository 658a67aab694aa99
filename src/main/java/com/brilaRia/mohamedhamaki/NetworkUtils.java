/*
 * Tells whether the device has a connected network right now, asking through the app-wide context
 * that AudioplayerApp provides.
 */
package com.brilaRia.mohamedhamaki;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {
    private NetworkUtils() {
    }

    /** Whether Android's ConnectivityManager has a connected network. */
    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) AudioplayerApp.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, and that counts as
        // not connected.
        return info != null && info.isConnected();
    }
}
