package mobi.oneway.sdk.core;

import mobi.oneway.export.enums.OnewaySdkError;
import mobi.oneway.sdk.placement.PlacementStore;
import mobi.oneway.sdk.utils.AdListenerDispatcher;

public class ErrorHandler {

    /**
     * Hands an error that belongs to no placement to every registered listener.
     */
    public static void reportError(OnewaySdkError error, String message) {
        for (Object listener : PlacementStore.getListeners()) {
            AdListenerDispatcher.dispatchSdkError(listener, error, message);
        }
    }
}
