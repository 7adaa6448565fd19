/*
 * Forwards ad lifecycle notifications (ready, show, click, finish, close, reward and error) from
 * the exposed API methods to the listener registered for a placement. Each short overload supplies
 * PlacementStore.DEFAULT_IDENTIFIER_ID and calls the full overload, which passes control to
 * handleEvent. handleEvent looks up the listener on the calling thread and returns false if there
 * is none. Otherwise it queues the matching AdListenerDispatcher call through TaskRunner and
 * returns true before the listener runs. Close-type and error names arrive as strings and are
 * turned into enum constants first, so an unknown name throws in the caller's thread.
 */
package mobi.oneway.sdk.port;

import android.text.TextUtils;

import mobi.oneway.export.enums.OnewayAdCloseType;
import mobi.oneway.export.enums.OnewaySdkError;
import mobi.oneway.sdk.placement.PlacementStore;
import mobi.oneway.sdk.common.types.ApiMethod;
import mobi.oneway.sdk.common.types.EventType;
import mobi.oneway.sdk.common.util.Logger;
import mobi.oneway.sdk.common.util.TaskRunner;
import mobi.oneway.sdk.core.ErrorHandler;
import mobi.oneway.sdk.utils.AdListenerDispatcher;

public class Monitor {

    /**
     * 点击。
     */
    @ApiMethod
    public static boolean sendClickEvent(final String placementId, final String sessionId) {
        // With the default identifier, the listener found is the one stored under
        // PlacementStore.DEFAULT_IDENTIFIER_ID for this placement.
        return sendClickEvent(placementId, sessionId, PlacementStore.DEFAULT_IDENTIFIER_ID);
    }

    @ApiMethod
    public static boolean sendClickEvent(final String placementId, final String sessionId, final Integer identifierId) {
        return handleEvent(EventType.click, placementId, sessionId, identifierId);
    }

    /**
     * 关闭。
     */
    @ApiMethod
    public static boolean sendCloseEvent(final String placementId, final String closeType, final String sessionId) {
        return sendCloseEvent(placementId, closeType, sessionId, PlacementStore.DEFAULT_IDENTIFIER_ID);
    }

    @ApiMethod
    public static boolean sendCloseEvent(final String placementId, final String closeType, final String sessionId, final Integer identifierId) {
        // OnewayAdCloseType.valueOf throws for a name outside the enum or for null, before any
        // listener lookup; the converted constant travels to handleEvent as params[0].
        return handleEvent(EventType.close, placementId, sessionId, identifierId, OnewayAdCloseType.valueOf(closeType));
    }

    /**
     * 错误。
     */
    @ApiMethod
    public static boolean sendErrorEvent(final String placementId, final String error, final String message) {
        return sendErrorEvent(placementId, error, message, PlacementStore.DEFAULT_IDENTIFIER_ID);
    }

    @ApiMethod
    public static boolean sendErrorEvent(final String placementId, final String error, final String message, final Integer identifierId) {
        // An empty or null placement id has no listener to look up, so the error goes to
        // ErrorHandler instead and the method reports true.
        if (TextUtils.isEmpty(placementId)) {
            ErrorHandler.reportError(OnewaySdkError.valueOf(error), message);
            return true;
        } else {
            // Errors carry no session id; params hold the error enum at index 0 and the message at
            // index 1, matching the casts in the error branch of handleEvent.
            return handleEvent(EventType.error, placementId, null, identifierId, OnewaySdkError.valueOf(error), message);
        }
    }

    /**
     * 完成。
     */
    @ApiMethod
    public static boolean sendFinishEvent(final String placementId, final String closeType, final String sessionId, final String rewardSessionId) {
        return sendFinishEvent(placementId, closeType, sessionId, rewardSessionId, PlacementStore.DEFAULT_IDENTIFIER_ID);
    }

    @ApiMethod
    public static boolean sendFinishEvent(final String placementId, final String closeType, final String sessionId, final String rewardSessionId, final Integer identifierId) {
        // Order matters: the close type goes at index 0 and the reward session id at index 1,
        // which the finish branch casts back in that order.
        return handleEvent(EventType.finish, placementId, sessionId, identifierId, OnewayAdCloseType.valueOf(closeType), rewardSessionId);
    }

    /**
     * 准备就绪。
     */
    @ApiMethod
    public static boolean sendReadyEvent(final String placementId) {
        return sendReadyEvent(placementId, PlacementStore.DEFAULT_IDENTIFIER_ID);
    }

    @ApiMethod
    public static boolean sendReadyEvent(final String placementId, final Integer identifierId) {
        // A ready event belongs to no playback session, so null is passed as the session id.
        return handleEvent(EventType.ready, placementId, null, identifierId);
    }

    /**
     * 获得奖励。
     */
    @ApiMethod
    public static boolean sendRewardEvent(final String placementId, final String sessionId) {
        return sendRewardEvent(placementId, sessionId, PlacementStore.DEFAULT_IDENTIFIER_ID);
    }

    @ApiMethod
    public static boolean sendRewardEvent(final String placementId, final String sessionId, final Integer identifierId) {
        return handleEvent(EventType.reward, placementId, sessionId, identifierId);
    }

    /**
     * 开始展示。
     */
    @ApiMethod
    public static boolean sendShowEvent(final String placementId, final String sessionId) {
        return sendShowEvent(placementId, sessionId, PlacementStore.DEFAULT_IDENTIFIER_ID);
    }

    @ApiMethod
    public static boolean sendShowEvent(final String placementId, final String sessionId, final Integer identifierId) {
        // Show is sent as EventType.start, which handleEvent maps to dispatchAdShow.
        return handleEvent(EventType.start, placementId, sessionId, identifierId);
    }

    /**
     * The varargs carry event-specific extras, and the casts below assume the order each caller
     * passes, e.g. finish expects {OnewayAdCloseType, String} and error expects {OnewaySdkError,
     * String}.
     */
    private static boolean handleEvent(final EventType eventType, String placementId, final String sessionId, final Integer identifierId, final Object... params) {
        // The lookup happens on the calling thread, so the return value reflects whether a
        // listener existed at call time.
        final Object listener = PlacementStore.getListener(placementId, identifierId);
        if (listener == null) {
            Logger.warning("This is no " + eventType + " event listener for placement " + placementId);
            return false;
        }

        // Dispatch happens later on TaskRunner; the listener and arguments are captured as finals,
        // so the listener found here is the one used even if the store changes before the task
        // runs.
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                // An event type that matches none of these branches is skipped without dispatch,
                // yet the method has already returned true.
                if (eventType == EventType.ready) {
                    AdListenerDispatcher.dispatchAdReady(listener);
                } else if (eventType == EventType.start) {
                    AdListenerDispatcher.dispatchAdShow(listener, sessionId);
                } else if (eventType == EventType.click) {
                    AdListenerDispatcher.dispatchAdClick(listener, sessionId);
                } else if (eventType == EventType.finish) {
                    AdListenerDispatcher.dispatchAdFinish(listener, sessionId, ((OnewayAdCloseType)params[0]), (String)params[1]);
                } else if (eventType == EventType.close) {
                    AdListenerDispatcher.dispatchAdClose(listener, sessionId, ((OnewayAdCloseType)params[0]));
                } else if (eventType == EventType.error) {
                    AdListenerDispatcher.dispatchSdkError(listener, (OnewaySdkError)params[0], (String)params[1]);
                } else if (eventType == EventType.reward) {
                    AdListenerDispatcher.dispatchReward(listener, sessionId);
                }
            }
        });

        // True means only that a listener was found and the dispatch was queued, not that the
        // listener has run.
        return true;
    }
}
