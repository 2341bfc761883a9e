/*
 * Reports the active connection as a NetworkType. It reads the connectivity service through the
 * application context held in AppContextHolder and maps the legacy network type constant onto the
 * enum. Each enum value prints as its lowercase label.
 */
package com.valvoza.shop.webcore.jssdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.valvoza.shop.webcore.jssdk.AppContextHolder;

public class NetworkUtils {

    public enum NetworkType {
        NONE("none"), WIFI("wifi"), MOBILE("mobile"), ETHERNET("ethernet"), UNKNOWN("unknown");

        private final String text;

        NetworkType(String text) {
            this.text = text;
        }

        /**
         * Gives the lowercase label instead of the constant name, so concatenating NETWORK_TYPE
         * into a string yields "wifi" rather than "WIFI".
         */
        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * The type of the current connection, from the system's connectivity service.
     */
    public static NetworkType getNetworkType() {
        ConnectivityManager manager = (ConnectivityManager) AppContextHolder.context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network, or one that is still connecting, both count as NONE.
        if (info == null || !info.isConnected()) {
            return NetworkType.NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NetworkType.WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return NetworkType.MOBILE;
            case ConnectivityManager.TYPE_ETHERNET:
                return NetworkType.ETHERNET;
            // Other transports, such as Bluetooth or VPN, fall through to UNKNOWN.
            default:
                return NetworkType.UNKNOWN;
        }
    }
}
