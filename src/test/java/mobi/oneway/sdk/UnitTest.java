/*
 * Opens the ad screen through Unit.open and drives it through the Unit, AdPlacement and Kit ports.
 * It covers views, orientation, system UI flags, the keep-screen-on flag, forwarded keys and shake
 * detection, then closes the screen and checks that calls after destroy answer ACTIVITY_NULL. A
 * second test checks that open rejects a bad key list and a null activity id.
 */
package mobi.oneway.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import mobi.oneway.sdk.port.Player;
import mobi.oneway.sdk.webview.EventReporter;

@RunWith(RobolectricTestRunner.class)
public class UnitTest {

    private final SdkTestSupport sdk = new SdkTestSupport();

    private Object result(String method, Object... args) throws Exception {
        // Returns the first params entry of a Unit answer.
        return sdk.call("Unit", method, args).getJSONArray("params").get(0);
    }

    @Test
    public void openDriveAndCloseTheAdScreen() throws Exception {
        SensorManager sensors = (SensorManager) sdk.host.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer must exist before the screen opens; the shake sent later goes to the
        // listeners of this sensor.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Key code 24 is the one key the screen forwards at first.
        ActivityController<AdShowActivity> controller = sdk.openAdScreen("[\"webview\",\"videoplayer\"]", new JSONArray("[24]"));
        AdShowActivity activity = controller.get();

        assertEquals("[\"webview\",\"videoplayer\"]", result("getViews").toString());
        assertEquals(0, result("getOrientation"));
        assertNotNull(Player.getVideoPlayerView());
        assertTrue(EventReporter.getInstance().getWebView().getParent() != null);
        // isFullVisible is true while the screen is open and false once it has been destroyed.
        assertEquals(true, sdk.call("AdPlacement", "isFullVisible", "p1").getJSONArray("params").get(0));

        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 24)));
        // The KEY_DOWN event ends with the key code.
        assertTrue(sdk.awaitEvent("\"KEY_DOWN\"").endsWith("[24])"));

        sdk.call("Unit", "setViews", new JSONArray("[\"webview\"]"));
        sdk.call("Unit", "setOrientation", 1);
        sdk.call("Unit", "setSystemUiVisibility", View.SYSTEM_UI_FLAG_FULLSCREEN);
        sdk.call("Unit", "setKeepScreenOn", true);
        sdk.call("Unit", "setKeyEventList", new JSONArray("[25]"));
        // The setters take effect on the main thread, so the looper runs before the activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{"webview"}, activity.getViews());
        assertEquals(1, activity.getRequestedOrientation());
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, activity.getWindow().getDecorView().getSystemUiVisibility());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // After setKeyEventList, the screen forwards 25 as well.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 25)));
        sdk.awaitEvent("[25])");

        // With the threshold at 5, an acceleration of 30 on the z axis is reported as a SHAKE
        // event.
        sdk.call("Kit", "setShakeShreshold", 5);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{0f, 0f, 30f}).build());
        sdk.awaitEvent("\"SHAKE\"");

        assertEquals("ok", sdk.call("Unit", "close").getString("status"));
        assertTrue(activity.isFinishing());
        // close only sets the activity finishing, so the screen is taken through destroy before
        // the calls that need it are checked.
        controller.pause().stop().destroy();
        assertEquals("ACTIVITY_NULL", sdk.call("Unit", "getViews").getString("error"));
        assertEquals("ACTIVITY_NULL", sdk.call("Unit", "setOrientation", 0).getString("error"));
        assertEquals(false, sdk.call("AdPlacement", "isFullVisible", "p1").getJSONArray("params").get(0));
    }

    @Test
    public void openRejectsBadArguments() throws Exception {
        // A key list holding a string gives CORRUPTED_KEYEVENTLIST.
        assertEquals("CORRUPTED_KEYEVENTLIST", sdk.call("Unit", "open", 1, new JSONArray("[\"webview\"]"), 0,
                new JSONArray("[\"x\"]")).getString("error"));
        // A null activity id gives ACTIVITY_ID.
        assertEquals("ACTIVITY_ID", sdk.call("Unit", "open", null, new JSONArray("[\"webview\"]"), 0).getString("error"));
    }
}
