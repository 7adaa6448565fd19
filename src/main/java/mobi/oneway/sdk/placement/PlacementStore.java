/*
 * Keeps four process-wide concurrent maps. The three per-placement maps share one key built from
 * the placement id and identifier, so a listener, state and expire info stored under the same pair
 * are found together. getListeners returns a copy, so callers can iterate it while others
 * register.
 */
package mobi.oneway.sdk.placement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mobi.oneway.sdk.data.PlacementExpireInfo;

/**
 * Per placement and identifier: the host's listener, the state and the expire info; per ad type:
 * the default placement. A null identifier stands for the default one.
 */
public class PlacementStore {

    public static final Integer DEFAULT_IDENTIFIER_ID = 0;

    private static final Map<String, Object> listeners = new ConcurrentHashMap<>();
    private static final Map<String, String> states = new ConcurrentHashMap<>();
    private static final Map<String, PlacementExpireInfo> expireInfos = new ConcurrentHashMap<>();
    private static final Map<Integer, String> defaults = new ConcurrentHashMap<>();

    private static String key(String placementId, Integer identifierId) {
        // A null identifier maps to DEFAULT_IDENTIFIER_ID, so ("p1", null) and ("p1", 0) both give
        // "p1#0" and share entries.
        return placementId + "#" + (identifierId == null ? DEFAULT_IDENTIFIER_ID : identifierId);
    }

    /**
     * The host app hands in its AdMonitor or OWInteractiveAdListener for a placement.
     */
    public static void registerListener(String placementId, Integer identifierId, Object listener) {
        // A second registration under the same key replaces the first. ConcurrentHashMap rejects a
        // null listener with NullPointerException.
        listeners.put(key(placementId, identifierId), listener);
    }

    public static Object getListener(String placementId, Integer identifierId) {
        return listeners.get(key(placementId, identifierId));
    }

    public static List<Object> getListeners() {
        // A snapshot: registrations made later don't change the returned list.
        return new ArrayList<>(listeners.values());
    }

    public static void setState(String placementId, String state, Integer identifierId) {
        states.put(key(placementId, identifierId), state);
    }

    public static String getState(String placementId, Integer identifierId) {
        return states.get(key(placementId, identifierId));
    }

    public static void setExpireInfo(String placementId, Integer identifierId, PlacementExpireInfo info) {
        expireInfos.put(key(placementId, identifierId), info);
    }

    public static PlacementExpireInfo getExpireInfo(String placementId, Integer identifierId) {
        return expireInfos.get(key(placementId, identifierId));
    }

    public static void setDefault(Integer adType, String placementId) {
        // Keyed by ad type alone, with no identifier. A null type or placement id throws, since
        // the map takes no nulls.
        defaults.put(adType, placementId);
    }

    public static String getDefault(Integer adType) {
        return defaults.get(adType);
    }
}
