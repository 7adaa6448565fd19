/*
 * Routes ad lifecycle events to a listener held as a plain Object by checking which callback
 * interface it implements and calling the matching method. AdMonitor is tested before
 * OWInteractiveAdListener, so an object that implements both gets each event only through its
 * AdMonitor method. A null listener, or one of neither type, makes every dispatch a no-op. Finish
 * and click events reach only AdMonitor, and reward events reach only OWInteractiveAdListener.
 */
package mobi.oneway.sdk.utils;

import mobi.oneway.export.AdListener.AdMonitor;
import mobi.oneway.export.AdListener.OWInteractiveAdListener;
import mobi.oneway.export.enums.OnewayAdCloseType;
import mobi.oneway.export.enums.OnewaySdkError;

/**
 * @fileName: AdListenerDispatcher
 */
public class AdListenerDispatcher {

    public static void dispatchAdReady(Object listener) {
        if(listener != null) {
            if(listener instanceof AdMonitor) {
                ((AdMonitor)listener).onAdReady();
            } else if(listener instanceof OWInteractiveAdListener) {
                ((OWInteractiveAdListener) listener).onAdReady();
            }
        }
    }

    public static void dispatchAdShow(Object listener, String sessionId) {
        if(listener != null) {
            if(listener instanceof AdMonitor) {
                ((AdMonitor)listener).onAdShow(sessionId);
            } else if(listener instanceof OWInteractiveAdListener) {
                ((OWInteractiveAdListener)listener).onAdShow(sessionId);
            }
        }
    }

    public static void dispatchAdClose(Object listener, String sessionId, OnewayAdCloseType closeType) {
        if(listener != null) {
            if(listener instanceof AdMonitor) {
                ((AdMonitor)listener).onAdClose(sessionId, closeType);
            } else if(listener instanceof OWInteractiveAdListener) {
                ((OWInteractiveAdListener)listener).onAdClose(sessionId, closeType);
            }
        }
    }

    /**
     * Only AdMonitor receives finish; an OWInteractiveAdListener passed here is ignored.
     */
    public static void dispatchAdFinish(Object listener, String sessionId, OnewayAdCloseType closeType, String rewardSessionId) {
        if(listener != null) {
            if(listener instanceof AdMonitor) {
                ((AdMonitor)listener).onAdFinish(sessionId, closeType, rewardSessionId);
            }
        }
    }

    public static void dispatchSdkError(Object listener, OnewaySdkError sdkError, String message) {
        if(listener != null) {
            if(listener instanceof AdMonitor) {
                ((AdMonitor)listener).onSdkError(sdkError, message);
            } else if(listener instanceof OWInteractiveAdListener) {
                ((OWInteractiveAdListener)listener).onSdkError(sdkError, message);
            }
        }
    }

    /**
     * Clicks are forwarded only to AdMonitor; other listener types are ignored.
     */
    public static void dispatchAdClick(Object listener, String sessionId) {
        if(listener != null) {
            if(listener instanceof AdMonitor) {
                ((AdMonitor)listener).onAdClick(sessionId);
            }
        }
    }

    /**
     * Reward goes only to OWInteractiveAdListener, the reverse of finish and click, so an
     * AdMonitor never sees it.
     */
    public static void dispatchReward(Object listener, String sessionId) {
        if(listener != null) {
            if(listener instanceof OWInteractiveAdListener) {
                ((OWInteractiveAdListener)listener).onReward(sessionId);
            }
        }
    }
}
