/*
 * A single instance, set by initialize, holds the core web view and the SdkConfig. report builds
 * the JavaScript call from the enum names, quoted as JSON strings, and from the parameters turned
 * into a JSON array. Until initialize runs, report logs a warning and returns false, and the event
 * is not queued.
 */
package mobi.oneway.sdk.webview;

import org.json.JSONObject;

import mobi.oneway.sdk.common.result.ApiResult;
import mobi.oneway.sdk.common.util.Logger;
import mobi.oneway.sdk.common.webview.OWebView;
import mobi.oneway.sdk.config.SdkConfig;

/**
 * Delivers native events to the ad's web layer, one JS call on the core web view each:
 * window.OnewayWeb.handleEvent(action, event, params).
 */
public class EventReporter {

    private static EventReporter instance;

    private final OWebView webView;
    private final SdkConfig config;

    private EventReporter(OWebView webView, SdkConfig config) {
        this.webView = webView;
        this.config = config;
    }

    public static void initialize(OWebView webView, SdkConfig config) {
        instance = new EventReporter(webView, config);
    }

    /**
     * Null until the SDK is configured.
     */
    public static EventReporter getInstance() {
        return instance;
    }

    public static boolean report(Enum<?> action, Enum<?> event, Object... params) {
        // Read once into a local, so the same reporter is checked and used even if initialize runs
        // meanwhile.
        EventReporter reporter = instance;
        if (reporter == null) {
            Logger.warning("No web view to report " + action + "/" + event + " to.");
            return false;
        }
        reporter.webView.runJavaScript("window.OnewayWeb.handleEvent(" + JSONObject.quote(action.name()) + ","
                + JSONObject.quote(event.name()) + "," + ApiResult.toJsonArray(params) + ")");
        return true;
    }

    public boolean track(Enum<?> action, Enum<?> event, Object... params) {
        // Same as the static report; the instance it is called on plays no part.
        return report(action, event, params);
    }

    public SdkConfig getConfig() {
        return config;
    }

    public OWebView getWebView() {
        return webView;
    }
}
