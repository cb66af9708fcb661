/*
 * Checks that ConnectivitySimpleManager binds the process to a Wi-Fi network only when its SSID
 * matches the requested one, or to any Wi-Fi network when the SSID is null, and that unregistering
 * drops both the binding and the callbacks. The helpers set the joined SSID through the
 * WifiManager shadow and announce new Wi-Fi networks through the ConnectivityManager shadow. They
 * then idle the main looper so that callbacks run before each assertion.
 */
package com.dradador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class ConnectivitySimpleManagerTest {
    private final Context context = StandIn.context();
    private final ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    @Test
    public void bindsOnlyToTheNamedWifiOrAnyForNullAndUnbinds() {
        StandIn.Calls calls = new StandIn.Calls();
        ConnectivitySimpleManager manager = new ConnectivitySimpleManager();
        manager.setOnConnectivityAvailable(calls.mock(ConnectivitySimpleManager.OnConnectivityAvailableListener.class));
        manager.unregisterNetworkCallback(); // before any route: nothing to undo

        joinWifi("Office");
        // The device is joined to "Office" while the route asks for "Reader", so network 1 must
        // not become the bound network.
        manager.routeNetworkRequestsThroughWifi("Reader", context);
        wifiAvailable(1);
        assertNull(connectivity.getBoundNetworkForProcess());

        joinWifi("Reader");
        // Network 2 comes up under the matching SSID, and the listener's onAvailable2 call is
        // taken before the binding is checked.
        Network reader = wifiAvailable(2);
        calls.await("onAvailable2");
        assertEquals(reader, connectivity.getBoundNetworkForProcess());

        manager.unregisterNetworkCallback();
        assertNull(connectivity.getBoundNetworkForProcess());
        // An empty callback list shows the earlier request is gone before the null-SSID route
        // registers a new one.
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());

        joinWifi("Office");
        // A null SSID accepts any Wi-Fi, so network 3 is bound even though the joined SSID is
        // still "Office".
        manager.routeNetworkRequestsThroughWifi(null, context);
        Network any = wifiAvailable(3);
        calls.await("onAvailable2");
        assertEquals(any, connectivity.getBoundNetworkForProcess());
        // Each await removed the call it took, so an empty list means the listener heard exactly
        // these two onAvailable2 calls and nothing for network 1.
        assertTrue(calls.names().isEmpty());
    }

    private void joinWifi(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** A new Wi-Fi network comes up; the callbacks hear of it on the main looper. */
    private Network wifiAvailable(int netId) {
        Network network = ShadowNetwork.newInstance(netId);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED);
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        shadowOf(Looper.getMainLooper()).idle();
        return network;
    }
}
