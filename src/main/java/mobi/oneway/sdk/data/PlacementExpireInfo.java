/*
 * An immutable pair of a placement id and a time value, stored per placement and identifier in
 * PlacementStore.
 */
package mobi.oneway.sdk.data;

public class PlacementExpireInfo {

    private final String placement;
    private final Long time;

    public PlacementExpireInfo(String placement, Long time) {
        this.placement = placement;
        this.time = time;
    }

    public String getPlacement() {
        return placement;
    }

    public Long getTime() {
        return time;
    }
}
