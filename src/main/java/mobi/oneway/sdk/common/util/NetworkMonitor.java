/*
 * Keeps a static set of listeners and registers one connectivity receiver on the SDK context when
 * a listener is added while a context exists. It unregisters the receiver when the last listener
 * leaves. Each broadcast reads the active network once and calls every listener with wifi, mobile
 * or other, or with onDisconnected. add and remove synchronize on the class, so the receiver is
 * made and dropped once; the copy-on-write set lets onReceive iterate while listeners change.
 */
package mobi.oneway.sdk.common.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import mobi.oneway.sdk.common.SdkContextHolder;
import mobi.oneway.sdk.utils.NetworkUtils;

/**
 * Watches connectivity while it has listeners, and tells them of each connect and disconnect.
 */
public class NetworkMonitor {

    public enum NetworkState {
        wifi, mobile, other
    }

    public interface NetworkListener {
        void onConnected(NetworkState state);

        /**
         * No-op by default, so a listener may care only about connects.
         */
        default void onDisconnected() {
        }
    }

    private static final Set<NetworkListener> listeners = new CopyOnWriteArraySet<>();
    private static BroadcastReceiver receiver;

    public static synchronized void addListener(NetworkListener listener) {
        listeners.add(listener);
        // With no context yet, the listener is kept but no receiver is made; a later add with a
        // context registers it.
        if (receiver == null && SdkContextHolder.getContext() != null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    NetworkInfo info = NetworkUtils.getNetworkInfo();
                    for (NetworkListener each : listeners) {
                        // No active network, or one not connected, counts as a disconnect for
                        // every listener.
                        if (info != null && info.isConnected()) {
                            each.onConnected(info.getType() == ConnectivityManager.TYPE_WIFI ? NetworkState.wifi
                                    : info.getType() == ConnectivityManager.TYPE_MOBILE ? NetworkState.mobile : NetworkState.other);
                        } else {
                            each.onDisconnected();
                        }
                    }
                }
            };
            SdkContextHolder.getContext().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public static synchronized void removeListener(NetworkListener listener) {
        listeners.remove(listener);
        // The receiver goes only when no listener is left; removing an unknown listener while
        // others stay changes nothing.
        if (listeners.isEmpty() && receiver != null) {
            SdkContextHolder.getContext().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * The ConnectivityManager type of the active network; -1 when there is none.
     */
    public static int getNetworkTypeCode() {
        NetworkInfo info = NetworkUtils.getNetworkInfo();
        return info == null ? -1 : info.getType();
    }
}
