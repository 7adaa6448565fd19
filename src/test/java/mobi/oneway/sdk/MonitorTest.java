/*
 * Checks that Monitor calls made through the bridge reach the host listeners kept by
 * PlacementStore, and that AdPlacement calls store settings per placement. Each test gets a fresh
 * SdkTestSupport and two listeners: an AdMonitor for p1 with no extra key, and an
 * OWInteractiveAdListener for p2 under key 3. Every callback appends one line to heard, so a test
 * compares that ordered list once the main looper has run, which is where the callbacks land.
 */
package mobi.oneway.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mobi.oneway.export.AdListener.AdMonitor;
import mobi.oneway.export.AdListener.OWInteractiveAdListener;
import mobi.oneway.export.enums.OnewayAdCloseType;
import mobi.oneway.export.enums.OnewaySdkError;
import mobi.oneway.sdk.placement.PlacementStore;

@RunWith(RobolectricTestRunner.class)
public class MonitorTest {

    /**
     * Holds the callback lines in arrival order and is only read after the main looper has been
     * idled.
     */
    private final List<String> heard = new ArrayList<>();
    private SdkTestSupport sdk;

    @Before
    public void setUp() {
        sdk = new SdkTestSupport();
        PlacementStore.registerListener("p1", null, new AdMonitor() {
            public void onAdReady() { heard.add("monitor ready"); }
            public void onAdShow(String s) { heard.add("monitor show " + s); }
            public void onAdClick(String s) { heard.add("monitor click " + s); }
            public void onAdFinish(String s, OnewayAdCloseType t, String r) { heard.add("monitor finish " + s + " " + t + " " + r); }
            public void onAdClose(String s, OnewayAdCloseType t) { heard.add("monitor close " + s + " " + t); }
            public void onSdkError(OnewaySdkError e, String m) { heard.add("monitor error " + e + " " + m); }
        });
        // The 3 is a second key for p2, so a later send to p2 must end with 3 to reach this
        // listener.
        PlacementStore.registerListener("p2", 3, new OWInteractiveAdListener() {
            public void onAdReady() { heard.add("interactive ready"); }
            public void onAdShow(String s) { heard.add("interactive show " + s); }
            public void onAdClose(String s, OnewayAdCloseType t) { heard.add("interactive close " + s + " " + t); }
            public void onSdkError(OnewaySdkError e, String m) { heard.add("interactive error " + e + " " + m); }
            public void onReward(String s) { heard.add("interactive reward " + s); }
        });
    }

    /**
     * Returns the first params entry of the bridge answer, the Boolean from the Monitor port; the
     * second test shows it is false for a placement that has no listener.
     */
    private boolean send(String method, Object... args) throws Exception {
        return sdk.call("Monitor", method, args).getJSONArray("params").getBoolean(0);
    }

    @Test
    public void eventsReachTheHostListeners() throws Exception {
        send("sendReadyEvent", "p1");
        send("sendShowEvent", "p1", "s1");
        send("sendClickEvent", "p1", "s1");
        send("sendFinishEvent", "p1", "COMPLETED", "s1", "r1");
        send("sendCloseEvent", "p1", "SKIPPED", "s1");
        send("sendErrorEvent", "p1", "SHOW_ERROR", "broken");
        // AdMonitor has no reward callback, so this send adds no line to the expected list. The
        // click to p2 below adds none either, because the interactive listener has no click
        // callback.
        send("sendRewardEvent", "p1", "s1");
        send("sendShowEvent", "p2", "s2", 3);
        send("sendCloseEvent", "p2", "COMPLETED", "s2", 3);
        send("sendClickEvent", "p2", "s2", 3);
        send("sendRewardEvent", "p2", "s2", 3);
        // Listeners are called through the main looper, so it is run to the end before heard is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("monitor ready", "monitor show s1", "monitor click s1", "monitor finish s1 COMPLETED r1",
                "monitor close s1 SKIPPED", "monitor error SHOW_ERROR broken",
                "interactive show s2", "interactive close s2 COMPLETED", "interactive reward s2"), heard);
    }

    @Test
    public void unregisteredPlacementAndPlacementlessErrors() throws Exception {
        // No listener is registered for this placement, so the send answers false.
        assertEquals(false, send("sendReadyEvent", "unknown"));
        // An empty placement sends the error to every registered listener, which gives one line
        // from each. Sorting removes any dependence on which listener is called first.
        assertEquals(true, send("sendErrorEvent", "", "INTERNAL_ERROR", "no placement"));
        shadowOf(Looper.getMainLooper()).idle();
        Collections.sort(heard);
        assertEquals(List.of("interactive error INTERNAL_ERROR no placement", "monitor error INTERNAL_ERROR no placement"), heard);
    }

    @Test
    public void placementSettingsAreKept() throws Exception {
        sdk.call("AdPlacement", "setPlacementState", "p1", "READY");
        // Same placement under another key: the state for (p1, 3) is kept apart from the one for
        // (p1, null), as the getState checks below show.
        sdk.call("AdPlacement", "setPlacementState", "p1", "WAITING", 3);
        sdk.call("AdPlacement", "setPlacementExpireTime", 1, "p1", 60);
        // 5000000000 is beyond the int range, so this checks that the expire time is kept as a
        // long.
        sdk.call("AdPlacement", "setPlacementExpireTime", 1, "p1", 5000000000L, 3);
        // 2 is the key the default is stored under, and getDefault(2) reads it back.
        sdk.call("AdPlacement", "setDefaultPlacement", 2, "p1");

        assertEquals("READY", PlacementStore.getState("p1", null));
        assertEquals("WAITING", PlacementStore.getState("p1", 3));
        assertEquals(Long.valueOf(60), PlacementStore.getExpireInfo("p1", null).getTime());
        assertEquals(Long.valueOf(5000000000L), PlacementStore.getExpireInfo("p1", 3).getTime());
        assertEquals("p1", PlacementStore.getDefault(2));
    }
}
