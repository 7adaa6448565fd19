/*
 * Sets up the SDK from a host activity's onCreate: debug mode is turned on, the SDK is configured
 * with the activity and a publish id, and then a monitor is registered under one placement name.
 * Every callback of the monitor only prints its event to standard output. The class therefore
 * shows the set-up sequence rather than any handling of ads.
 */
package mobi.oneway.example;

import android.app.Activity;
import android.os.Bundle;

import mobi.oneway.export.AdListener;
import mobi.oneway.export.enums.OnewayAdCloseType;
import mobi.oneway.export.enums.OnewaySdkError;
import mobi.oneway.sdk.OnewaySdk;
import mobi.oneway.sdk.placement.PlacementStore;

/**
 * A host app's part: debug mode, configure with the publish id, a listener for one placement.
 */
public class ExampleHostActivity extends Activity {

    /**
     * Key under which the monitor below is registered with PlacementStore.
     */
    public static final String PLACEMENT = "demo-placement";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OnewaySdk.setDebugMode(true);
        OnewaySdk.configure(this, "demo-publish-id");
        // The second argument is passed as null; the anonymous AdMonitor supplies all six
        // callbacks that the interface declares.
        PlacementStore.registerListener(PLACEMENT, null, new AdListener.AdMonitor() {
            public void onAdReady() {
                System.out.println("host: ad ready");
            }

            public void onAdShow(String sessionId) {
                System.out.println("host: ad shown, session " + sessionId);
            }

            public void onAdClick(String sessionId) {
                System.out.println("host: ad clicked, session " + sessionId);
            }

            // rewardSessionId is received but not printed; only the close type reaches the output.
            public void onAdFinish(String sessionId, OnewayAdCloseType closeType, String rewardSessionId) {
                System.out.println("host: ad finished, " + closeType);
            }

            public void onAdClose(String sessionId, OnewayAdCloseType closeType) {
                System.out.println("host: ad closed, " + closeType);
            }

            public void onSdkError(OnewaySdkError error, String message) {
                System.out.println("host: SDK error " + error + ": " + message);
            }
        });
    }
}
