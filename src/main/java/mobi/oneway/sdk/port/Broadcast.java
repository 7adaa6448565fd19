/*
 * Exposes broadcast-listener operations as API methods. Listeners are registered in
 * BroadcastRegistry under a caller-chosen name, which is later used to remove one listener;
 * removing all listeners goes through the same registry. Action lists arrive as JSON arrays of
 * strings and are copied into Java arrays before registration.
 */
package mobi.oneway.sdk.port;

import mobi.oneway.sdk.common.types.ApiMethod;
import mobi.oneway.sdk.common.api.ErrorCode;
import mobi.oneway.sdk.common.result.ApiResult;
import mobi.oneway.sdk.utils.BroadcastRegistry;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Broadcast listener operations.
 */
public class Broadcast {
    /**
     * Adds a broadcast listener.
     */
    @ApiMethod
    public static ApiResult addBroadcastListener(String name, String scheme, JSONArray jaActions) {
        try {
            // An empty actions array returns success without calling the registry at all.
            if (jaActions.length() == 0) {
                return ApiResult.success();
            } else {
                String[] actions = new String[jaActions.length()];
                for (int i = 0; i < jaActions.length(); ++i) {
                    actions[i] = jaActions.getString(i);
                }
                // register runs only after the whole array is copied, so a read failure partway
                // through registers nothing.
                BroadcastRegistry.register(name, scheme, actions);
                return ApiResult.success();
            }
        } catch (JSONException e) {
            return ApiResult.error(ErrorCode.JSON_ERROR);
        }
    }

    @ApiMethod
    public static ApiResult addBroadcastListener(String name, JSONArray jaActions) {
        // Delegates with a null scheme.
        return addBroadcastListener(name, null, jaActions);
    }

    /**
     * Removes a broadcast listener.
     *  @param name
     */
    @ApiMethod
    public static void removeBroadcastListener(String name) {
        BroadcastRegistry.unregister(name);
    }

    /**
     * Removes all broadcast listeners.
     */
    @ApiMethod
    public static void removeAllBroadcastListeners() {
        BroadcastRegistry.unregisterAll();
    }


}
