package mobi.oneway.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import mobi.oneway.example.ExampleHostActivity;
import mobi.oneway.sdk.common.webview.OWebView;
import mobi.oneway.sdk.webview.EventReporter;
import mobi.oneway.sdk.webview.WebBridge;

/**
 * Stand-in for the ad service's web layer (its HTML/JS is served by the ad service and no JS runs
 * under Robolectric). It starts the example host app, then calls a few ports through the SDK's real
 * bridge entry as the JS would, and prints the answers and the events that reach the web view.
 */
@RunWith(RobolectricTestRunner.class)
public class WebLayerStandIn {

    private OWebView webView;
    private WebBridge bridge;

    private void call(String port, String method, String jsonArgs) {
        System.out.println("web layer: " + port + "." + method + jsonArgs + " -> " + bridge.call(port, method, jsonArgs));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void awaitEvent(String fragment) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.contains(fragment)) {
                System.out.println("web layer: event " + js);
                return;
            }
            Thread.sleep(10);
        }
        System.out.println("web layer: no event with " + fragment);
    }

    @Test
    public void run() throws Exception {
        Robolectric.buildActivity(ExampleHostActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        webView = EventReporter.getInstance().getWebView();
        bridge = (WebBridge) shadowOf(webView).getJavascriptInterface(WebBridge.NAME);

        call("Kit", "loadComplete", "[]");
        call("Store", "set", "[\"demo\",\"greeting\",\"hello\"]");
        call("Store", "get", "[\"demo\",\"greeting\"]");
        call("Monitor", "sendReadyEvent", "[\"" + ExampleHostActivity.PLACEMENT + "\"]");
        call("Monitor", "sendShowEvent", "[\"" + ExampleHostActivity.PLACEMENT + "\",\"session-1\"]");
        call("Resolve", "resolve", "[\"lookup-1\",\"localhost\"]");
        awaitEvent("lookup-1");
        call("Kit", "noSuchMethod", "[]");
    }
}
