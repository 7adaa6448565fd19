/*
 * Callback interfaces that a host app implements and hands to the SDK. AdMonitor covers readiness,
 * show, click, finish, close and errors of an ad. OWInteractiveAdListener drops click and finish
 * and adds onReward. InstallDialogListener only hears a dialog being shown and closed.
 */
package mobi.oneway.export;

import mobi.oneway.export.enums.OnewayAdCloseType;
import mobi.oneway.export.enums.OnewaySdkError;

/**
 * The listeners that a host app hands to the SDK.
 */
public interface AdListener {

    interface AdMonitor {
        void onAdReady();

        void onAdShow(String sessionId);

        void onAdClick(String sessionId);

        /**
         * closeType is one of COMPLETED, SKIPPED or ERROR; rewardSessionId is passed in addition
         * to the session id of the shown ad.
         */
        void onAdFinish(String sessionId, OnewayAdCloseType closeType, String rewardSessionId);

        void onAdClose(String sessionId, OnewayAdCloseType closeType);

        void onSdkError(OnewaySdkError error, String message);
    }

    interface OWInteractiveAdListener {
        void onAdReady();

        void onAdShow(String sessionId);

        void onAdClose(String sessionId, OnewayAdCloseType closeType);

        void onSdkError(OnewaySdkError error, String message);

        void onReward(String sessionId);
    }

    interface InstallDialogListener {
        void onDialogShow();

        void onDialogClose();
    }
}
