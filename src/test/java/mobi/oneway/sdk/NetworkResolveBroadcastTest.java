/*
 * Exercises the Network, Resolve and Broadcast ports through the bridge. Network state is faked on
 * the ConnectivityManager shadow and announced with a connectivity broadcast. Resolve and
 * Broadcast answer the call at once and report their results later as events, which the tests pick
 * up with awaitEvent. To show that nothing new arrived, a test compares eventCount before and
 * after a change.
 */
package mobi.oneway.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkResolveBroadcastTest {

    private final SdkTestSupport sdk = new SdkTestSupport();
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Sets the active network before sending CONNECTIVITY_ACTION, so receivers that react to the
     * broadcast read the new state. The connected flag picks both the detailed and the coarse
     * state.
     */
    private void setNetwork(int type, int subType, boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, subType, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private String networkType() throws Exception {
        // The port answers getNetworkType in the first params entry, for example WIFI, 4G or
        // NoNetwork.
        return sdk.call("Network", "getNetworkType").getJSONArray("params").getString(0);
    }

    /**
     * How many events have come once the main thread has run, to see that nothing new came.
     */
    private int eventCount() {
        shadowOf(Looper.getMainLooper()).idle();
        return sdk.events.size();
    }

    @Test
    public void networkTypeAndConnectivityEvents() throws Exception {
        sdk.call("Network", "setConnectionMonitoring", true);
        setNetwork(ConnectivityManager.TYPE_WIFI, 0, true);
        assertEquals("WIFI", networkType());
        // The CONNECTED event ends with a flag and the network type. The flag is true for Wi-Fi
        // and false for the mobile network below.
        assertTrue(sdk.awaitEvent("\"CONNECTED\"").endsWith("[true," + ConnectivityManager.TYPE_WIFI + "])"));

        // An LTE subtype on a mobile network is reported as 4G.
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true);
        assertEquals("4G", networkType());
        assertTrue(sdk.awaitEvent("\"CONNECTED\"").endsWith("[false," + ConnectivityManager.TYPE_MOBILE + "])"));

        setNetwork(ConnectivityManager.TYPE_MOBILE, 0, false);
        assertEquals("NoNetwork", networkType());
        sdk.awaitEvent("\"DISCONNECTED\"");

        // With monitoring off, the later switch to Wi-Fi must add no event.
        sdk.call("Network", "setConnectionMonitoring", false);
        int before = eventCount();
        setNetwork(ConnectivityManager.TYPE_WIFI, 0, true);
        assertEquals(before, eventCount());
    }

    @Test
    public void resolveReportsAddressesAndFailures() throws Exception {
        // The call answers ok at once, and the address arrives later in a COMPLETE event holding
        // the id, the host and 127.0.0.1.
        assertEquals("ok", sdk.call("Resolve", "resolve", "r1", "localhost").getString("status"));
        assertTrue(sdk.awaitEvent("\"r1\"").contains("\"COMPLETE\",[\"r1\",\"localhost\",\"127.0.0.1\"]"));

        // ab is rejected in the call's own answer, and no event is awaited for it.
        assertEquals("INVALID_HOST", sdk.call("Resolve", "resolve", "r2", "ab").getString("error"));
        // Names under .invalid do not resolve, so this one is reported as FAILED with UNKNOWN_HOST
        // in an event.
        sdk.call("Resolve", "resolve", "r3", "no-such-host.invalid");
        assertTrue(sdk.awaitEvent("\"r3\"").contains("\"FAILED\",[\"r3\",\"no-such-host.invalid\",\"UNKNOWN_HOST\""));
    }

    @Test
    public void broadcastsReachTheWebLayerWhileListened() throws Exception {
        sdk.call("Broadcast", "addBroadcastListener", "n", new JSONArray("[\"a.b.C\"]"));
        app.sendBroadcast(new Intent("a.b.C").putExtra("k", "v"));
        // The BROADCAST event carries the listener name, the action, null for the absent data and
        // the extras as a JSON object.
        assertTrue(sdk.awaitEvent("\"n\"").contains("\"BROADCAST\",\"ACTION\",[\"n\",\"a.b.C\",null,{\"k\":\"v\"}]"));

        sdk.call("Broadcast", "removeBroadcastListener", "n");
        int before = eventCount();
        app.sendBroadcast(new Intent("a.b.C"));
        assertEquals(before, eventCount());

        // An empty action list still answers ok but must register no receiver, so the count of
        // registered receivers stays the same.
        int receivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
        assertEquals("ok", sdk.call("Broadcast", "addBroadcastListener", "m", new JSONArray()).getString("status"));
        assertEquals(receivers, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
    }
}
