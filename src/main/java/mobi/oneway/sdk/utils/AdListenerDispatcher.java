package mobi.oneway.sdk.utils;

import mobi.oneway.export.AdListener.AdMonitor;
import mobi.oneway.export.AdListener.OWInteractiveAdListener;
import mobi.oneway.export.enums.OnewayAdCloseType;
import mobi.oneway.export.enums.OnewaySdkError;

/**
 * @fileName: AdListenerDispatcher
 */
public class AdListenerDispatcher {

    /**
     * Listeners are typed Object so either listener interface can be passed. Null and any other
     * type are ignored. AdMonitor is checked first, so an object implementing both interfaces gets
     * only the AdMonitor callback.
     */
    public static void dispatchAdReady(Object listener) {
        if(listener != null) {
            if(listener instanceof AdMonitor) {
                ((AdMonitor)listener).onAdReady();
            } else if(listener instanceof OWInteractiveAdListener) {
                ((OWInteractiveAdListener) listener).onAdReady();
            }
        }
    }

    public static void dispatchAdShow(Object listener, String adId) {
        if(listener != null) {
            if(listener instanceof AdMonitor) {
                ((AdMonitor)listener).onAdShow(adId);
            } else if(listener instanceof OWInteractiveAdListener) {
                ((OWInteractiveAdListener)listener).onAdShow(adId);
            }
        }
    }

    public static void dispatchAdClose(Object listener, String adId, OnewayAdCloseType closeType) {
        if(listener != null) {
            if(listener instanceof AdMonitor) {
                ((AdMonitor)listener).onAdClose(adId, closeType);
            } else if(listener instanceof OWInteractiveAdListener) {
                ((OWInteractiveAdListener)listener).onAdClose(adId, closeType);
            }
        }
    }

    /**
     * Only AdMonitor has a finish callback; OWInteractiveAdListener instances get nothing here.
     */
    public static void dispatchAdFinish(Object listener, String adId, OnewayAdCloseType closeType, String checksum) {
        if(listener != null) {
            if(listener instanceof AdMonitor) {
                ((AdMonitor)listener).onAdFinish(adId, closeType, checksum);
            }
        }
    }

    public static void dispatchSdkError(Object listener, OnewaySdkError sdkError, String adId) {
        if(listener != null) {
            if(listener instanceof AdMonitor) {
                ((AdMonitor)listener).onSdkError(sdkError, adId);
            } else if(listener instanceof OWInteractiveAdListener) {
                ((OWInteractiveAdListener)listener).onSdkError(sdkError, adId);
            }
        }
    }

    /**
     * Only AdMonitor gets click events.
     */
    public static void dispatchAdClick(Object listener, String adId) {
        if(listener != null) {
            if(listener instanceof AdMonitor) {
                ((AdMonitor)listener).onAdClick(adId);
            }
        }
    }

    /**
     * Only OWInteractiveAdListener gets rewards; an AdMonitor is silently skipped.
     */
    public static void dispatchReward(Object listener, String adId) {
        if(listener != null) {
            if(listener instanceof OWInteractiveAdListener) {
                ((OWInteractiveAdListener)listener).onReward(adId);
            }
        }
    }
}
