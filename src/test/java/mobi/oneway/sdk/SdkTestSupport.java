package mobi.oneway.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.ValueCallback;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import mobi.oneway.sdk.common.result.ApiResult;
import mobi.oneway.sdk.common.webview.OWebView;
import mobi.oneway.sdk.webview.EventReporter;
import mobi.oneway.sdk.webview.WebBridge;

/**
 * Configures the SDK from a host activity, calls ports as the web layer does, and collects the
 * events that the SDK sends to the web layer.
 */
public class SdkTestSupport {

    public final Activity host;
    public final OWebView webView;
    public final List<String> events = new CopyOnWriteArrayList<>();

    public SdkTestSupport() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        OnewaySdk.configure(host, "publish-1");
        shadowOf(Looper.getMainLooper()).idle();
        webView = EventReporter.getInstance().getWebView();
        // Events go to a web view that keeps every script it is asked to run.
        EventReporter.initialize(new OWebView(host.getApplicationContext()) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
                events.add(script);
            }
        }, EventReporter.getInstance().getConfig());
    }

    public JSONObject call(String className, String method, Object... args) throws Exception {
        WebBridge bridge = (WebBridge) shadowOf(webView).getJavascriptInterface(WebBridge.NAME);
        return new JSONObject(bridge.call(className, method, ApiResult.toJsonArray(args).toString()));
    }

    /**
     * Runs the main thread until an event holds the fragment, and takes it.
     */
    public String awaitEvent(String fragment) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (System.currentTimeMillis() < deadline) {
            for (String event : events) {
                if (event.contains(fragment)) {
                    events.remove(event);
                    return event;
                }
            }
            // Other threads post meanwhile; the main thread's clock keeps pace.
            Thread.sleep(10);
            looper.idleFor(Duration.ofMillis(10));
        }
        fail("No event with " + fragment + " in " + events);
        return null;
    }

    /**
     * Unit.open through the bridge, then the started AdShowActivity shown in front.
     */
    public ActivityController<AdShowActivity> openAdScreen(String views, JSONArray keyEvents) throws Exception {
        call("Unit", "open", 7, new JSONArray(views), 0, keyEvents);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(AdShowActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AdShowActivity.class, intent).setup().windowFocusChanged(true);
    }
}
