/*
 * Keeps at most one broadcast receiver per instance id, registering it on the SDK context and
 * unregistering it on request or all at once. register first drops any receiver already stored
 * under the id, so calling it twice replaces the receiver rather than stacking a second one.
 */
package mobi.oneway.sdk.utils;

import android.content.IntentFilter;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import mobi.oneway.sdk.common.SdkContextHolder;

public class BroadcastRegistry {

    private static final Map<String, BroadcastEventReceiver> receivers = new HashMap<String, BroadcastEventReceiver>();

    public static void unregisterAll() {
        try {
            // If any unregisterReceiver call throws, the loop stops and the catch skips clear, so
            // every entry stays in the map.
            for (String instanceId : receivers.keySet()) {
                SdkContextHolder.getContext().unregisterReceiver(receivers.get(instanceId));
            }
            receivers.clear();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing for an unknown id; if unregisterReceiver throws, the stack trace is printed and
     * the entry stays in the map.
     */
    public static void unregister(String instanceId) {
        try {
            if (receivers.containsKey(instanceId)) {
                SdkContextHolder.getContext().unregisterReceiver(receivers.get(instanceId));
                receivers.remove(instanceId);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Each entry becomes an action on the filter. A null actions array throws before anything is
     * registered.
     */
    public static void register(String instanceId, String scheme, String[] actions) {
        //先卸载一次
        unregister(instanceId);

        IntentFilter intentFilter = new IntentFilter();
        for (String action : actions) {
            intentFilter.addAction(action);
        }
        // Without a scheme the filter matches by action alone; with one, only intents whose data
        // carries that scheme match.
        if(!TextUtils.isEmpty(scheme)) {
            intentFilter.addDataScheme(scheme);
        }

        final BroadcastEventReceiver receiver  = new BroadcastEventReceiver(instanceId);
        receivers.put(instanceId, receiver);
        SdkContextHolder.getContext().registerReceiver(receiver, intentFilter);
    }
}
