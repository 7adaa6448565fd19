package mobi.oneway.sdk.port;

import mobi.oneway.sdk.ads.display.AdVisibility;
import mobi.oneway.sdk.placement.PlacementStore;
import mobi.oneway.sdk.common.types.ApiMethod;
import mobi.oneway.sdk.data.PlacementExpireInfo;

/**
 * Placement handling.
 */
public class AdPlacement {

    /**
     * Updates the expire time for a placement.
     */
    @ApiMethod
    public static void setPlacementExpireTime(Integer adType, String placement, Integer time) {
        // Callers without an identifier write under PlacementStore.DEFAULT_IDENTIFIER_ID.
        setPlacementExpireTime(adType, placement, time, PlacementStore.DEFAULT_IDENTIFIER_ID);
    }

    /**
     * Integer time with an explicit identifier; it converts and delegates, so both time types
     * share one store path.
     */
    @ApiMethod
    public static void setPlacementExpireTime(Integer adType, String placement, Integer time, Integer identifierId) {
        // Widens to long for the Long overload; a null time throws NullPointerException here.
        setPlacementExpireTime(adType, placement, time.longValue(), identifierId);
    }


    /**
     * Updates the expire time for a placement.
     */
    @ApiMethod
    public static void setPlacementExpireTime(Integer adType, String placement, Long time) {
        setPlacementExpireTime(adType, placement, time, PlacementStore.DEFAULT_IDENTIFIER_ID);
    }


    /**
     * Updates the expire time for a placement.
     */
    @ApiMethod
    public static void setPlacementExpireTime(Integer adType, String placement, Long time, Integer identifierId) {
        // Stores a new PlacementExpireInfo built from placement and time, passed with placement
        // and identifierId.
        PlacementStore.setExpireInfo(placement, identifierId, new PlacementExpireInfo(placement, time));
    }


    /**
     * Updates the state of a placement.
     */
    @ApiMethod
    public static void setPlacementState(String placement, String status) {
        // Uses the default identifier, like the expire-time overloads without one.
        setPlacementState(placement, status, PlacementStore.DEFAULT_IDENTIFIER_ID);
    }

    /**
     * Updates the state of a placement.
     */
    @ApiMethod
    public static void setPlacementState(String placement, String status, Integer identifierId) {
        PlacementStore.setState(placement, status, identifierId);
    }

    /**
     * Whether the ad is shown in full.
     */
    @ApiMethod
    public static boolean isFullVisible(String placement) {
        return AdVisibility.isFullVisible();
    }

    /**
     * Sets the default placement for the given ad type.
     */
    @ApiMethod
    public static void setDefaultPlacement(Integer adType, String placement){
        PlacementStore.setDefault(adType, placement);
    }

}
