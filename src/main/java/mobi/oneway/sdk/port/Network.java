/*
 * Reports the current network type and lets callers switch connectivity monitoring on or off. A
 * single shared listener is added to or removed from NetworkMonitor. While it is attached, it
 * reports connect and disconnect changes through EventReporter under ActionType.NETWORK.
 */
package mobi.oneway.sdk.port;

import mobi.oneway.sdk.common.types.ActionType;
import mobi.oneway.sdk.common.types.ApiMethod;
import mobi.oneway.sdk.common.types.ConnectionState;
import mobi.oneway.sdk.common.util.NetworkMonitor;
import mobi.oneway.sdk.common.util.NetworkMonitor.NetworkListener;
import mobi.oneway.sdk.common.util.NetworkMonitor.NetworkState;
import mobi.oneway.sdk.utils.NetworkUtils;
import mobi.oneway.sdk.webview.EventReporter;

public class Network {

    /**
     * A single static instance lets removeListener match exactly the object that addListener
     * registered.
     */
    private static final NetworkListener LISTENER = new NetworkListener() {
        @Override
        public void onConnected(NetworkState type) {
            boolean isWiFi = type == NetworkState.wifi;
            // A connect report carries a Wi-Fi flag and NetworkMonitor's numeric type code; a
            // disconnect report sends only the state.
            EventReporter.report(ActionType.NETWORK, ConnectionState.CONNECTED, isWiFi, NetworkMonitor.getNetworkTypeCode());
        }

        @Override
        public void onDisconnected() {
            EventReporter.report(ActionType.NETWORK, ConnectionState.DISCONNECTED);
        }
    };

    @ApiMethod
    public static String getNetworkType() {
        return NetworkUtils.getNetworkType();
    }

    @ApiMethod
    public static void setConnectionMonitoring(Boolean isMonitor) {
        // isMonitor is a Boolean unboxed here, so passing null throws NullPointerException.
        if (isMonitor) {
            NetworkMonitor.addListener(LISTENER);
        } else {
            NetworkMonitor.removeListener(LISTENER);
        }
    }
}
