/*
 * Pins this process's network traffic to a Wi-Fi network. routeNetworkRequestsThroughWifi asks
 * ConnectivityManager for any network with Wi-Fi transport. When one becomes available and the
 * connected SSID matches, or no SSID was given, it binds the process to that network and notifies
 * the listener. unregisterNetworkCallback withdraws the request and clears the binding. The
 * manager and callback fields are shared between these calls, and the manager is first set by a
 * route call.
 */
package com.dradador;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

public class ConnectivitySimpleManager {
    private static final String TAG = "ConnectivitySimpleManager";

    /**
     * Assigned on every route call and null before the first one; unregisterNetworkCallback and
     * resetProcessNetwork both depend on it being set.
     */
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;
    private OnConnectivityAvailableListener availableListener;

    public ConnectivitySimpleManager() {

    }

    /**
     * Each call replaces the previous request: the old callback is unregistered and the process
     * unbound before the new request is filed. The request constrains only the transport, so
     * onAvailable can fire for any Wi-Fi network, and the SSID is filtered there.
     */
    public void routeNetworkRequestsThroughWifi(final String ssid, final Context context) {
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        unregisterNetworkCallback();

        NetworkRequest request = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // WifiInfo reports the SSID wrapped in double quotes, so a requested name of Home
                // is compared as "Home" with the quotes. The check reads the current connection,
                // not the Network argument. getCurrentSsid returns "" unless the supplicant has
                // completed, which never matches, so nothing is bound. A null ssid skips the
                // check.
                if (ssid == null || getCurrentSsid(context).equals("\"" + ssid + "\"")) {
                    Log.d(TAG, "onAvailable: ssid: " + ssid);
                    // Clears any earlier binding before binding to the new network.
                    resetProcessNetwork();
                    boolean routeSuccess = createNetworkRoute(network);
                    Log.d(TAG, "onAvailable: network route: " + routeSuccess);
                    if (availableListener != null) {
                        availableListener.onAvailable2();
                    }
                }
            }
        };
        connectivityManager.requestNetwork(request, networkCallback);
    }

    public void setOnConnectivityAvailable(OnConnectivityAvailableListener availableListener) {
        this.availableListener = availableListener;
    }

    public interface OnConnectivityAvailableListener {
        void onAvailable2();
    }

    public void unregisterNetworkCallback() {
        if (networkCallback != null) {
            try {
                // Any exception from unregistering is ignored. The finally block still clears the
                // field, so a later call never retries the same callback.
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Exception e) {
            } finally {
                networkCallback = null;
            }
        }
        // Before the first route there is no manager, and nothing was bound.
        if (connectivityManager != null) {
            resetProcessNetwork();
        }
    }

    /**
     * API 23 and later use the instance method bindProcessToNetwork, and older versions use the
     * static setProcessDefaultNetwork. Passing null drops the binding, so traffic follows the
     * system default again.
     */
    private boolean resetProcessNetwork() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return connectivityManager.bindProcessToNetwork(null);
        } else {
            return ConnectivityManager.setProcessDefaultNetwork(null);
        }
    }

    private boolean createNetworkRoute(Network network) {
        boolean routeSuccess;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            routeSuccess = connectivityManager.bindProcessToNetwork(network);
            Log.d(TAG, "createNetworkRoute: bind process to network");
        } else {
            routeSuccess = ConnectivityManager.setProcessDefaultNetwork(network);
            Log.d(TAG, "createNetworkRoute: setProcessDefaultNetwork");
        }
        return routeSuccess;
    }

    /**
     * Returns the SSID in the quoted form WifiInfo gives, or "" when the supplicant state is
     * anything other than COMPLETED.
     */
    private String getCurrentSsid(Context context) {
        String ssid = "";
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
            ssid = wifiInfo.getSSID();
        }
        return ssid;
    }
}
