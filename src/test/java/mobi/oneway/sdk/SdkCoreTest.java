/*
 * Checks the SDK core: configuration from manifest meta-data, reloading the web app, the readFile
 * port, how the bridge picks a method and reports failures, and how events reach the web view.
 * configureWithSettings must write the meta-data before it builds SdkTestSupport, because that
 * constructor calls OnewaySdk.configure. Calls go through the WebBridge taken from the configured
 * web view, and events are caught by the script-collecting web view that SdkTestSupport installs.
 */
package mobi.oneway.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mobi.oneway.sdk.common.types.ActionType;
import mobi.oneway.sdk.common.types.ResultStatus;
import mobi.oneway.sdk.common.webview.OWebView;
import mobi.oneway.sdk.config.SdkConfig;
import mobi.oneway.sdk.webview.EventReporter;

@RunWith(RobolectricTestRunner.class)
public class SdkCoreTest {

    private static final String WEB_APP = "http://127.0.0.1:9/index.html";

    /**
     * Puts the web app URL and the app key into the package's application meta-data and only then
     * configures the SDK. The first test shows that configure reads these values, since the web
     * view loads WEB_APP.
     */
    private static SdkTestSupport configureWithSettings() {
        ApplicationInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("mobi.oneway.sdk").applicationInfo;
        info.metaData = new Bundle();
        info.metaData.putString(SdkConfig.META_WEB_APP_URL, WEB_APP);
        info.metaData.putString(SdkConfig.META_APP_KEY, "key-1");
        return new SdkTestSupport();
    }

    @Test
    public void configureStartsTheWebLayerFromTheManifestSettings() throws Exception {
        SdkTestSupport sdk = configureWithSettings();

        assertTrue(OnewaySdk.isConfigured());
        assertTrue(OnewaySdk.isSupported());
        assertEquals(WEB_APP, shadowOf(sdk.webView).getLastLoadedUrl());
        // params[0] of loadComplete is an array of values, of which indexes 3 to 8 are checked:
        // 253 and 2.5.3, the package name, the publish-1 passed to configure in SdkTestSupport,
        // the key-1 from meta-data, and an empty string.
        JSONArray values = sdk.call("Kit", "loadComplete").getJSONArray("params").getJSONArray(0);
        assertEquals(253, values.getInt(3));
        assertEquals("2.5.3", values.getString(4));
        assertEquals("mobi.oneway.sdk", values.getString(5));
        assertEquals("publish-1", values.getString(6));
        assertEquals("key-1", values.getString(7));
        assertEquals("", values.getString(8));
    }

    @Test
    public void reinitializeLoadsTheWebAppAgain() throws Exception {
        SdkTestSupport sdk = configureWithSettings();
        OWebView core = EventReporter.getInstance().getWebView();
        // Loading another page first shows that reinitialize loads the web app URL again instead
        // of keeping the last page.
        core.loadUrl("http://127.0.0.1:9/other.html");
        sdk.call("Kit", "reinitialize");
        assertEquals(WEB_APP, shadowOf(core).getLastLoadedUrl());
    }

    @Test
    public void readFileKeepsToTheAppFiles() throws Exception {
        SdkTestSupport sdk = new SdkTestSupport();
        File inside = new File(sdk.host.getFilesDir(), "page.txt");
        Files.write(inside.toPath(), "inside".getBytes(StandardCharsets.UTF_8));
        assertEquals("inside", sdk.call("Kit", "readFile", inside.getPath()).getJSONArray("params").getString(0));
        // This file sits one directory above the app files. The path below reaches it through ..,
        // and readFile answers with FileNotFoundException text in params instead of the content.
        File outside = new File(sdk.host.getFilesDir().getParentFile(), "secret.txt");
        Files.write(outside.toPath(), "secret".getBytes(StandardCharsets.UTF_8));
        String read = sdk.call("Kit", "readFile", inside.getParent() + "/../secret.txt").getJSONArray("params").getString(0);
        assertTrue(read, read.startsWith("java.io.FileNotFoundException"));
    }

    @Test
    public void bridgeChoosesTheOverloadAndAnswersErrorsInJson() throws Exception {
        SdkTestSupport sdk = new SdkTestSupport();

        JSONObject stored = sdk.call("Store", "set", "s1", "count", 5);
        assertEquals("ok", stored.getString("status"));
        // The int stored above comes back as an Integer 5, so the number type survives the round
        // trip.
        assertEquals(5, sdk.call("Store", "get", "s1", "count").getJSONArray("params").get(0));
        // The set answer's params hold the stored double 2.5 as their second entry.
        assertEquals(2.5, sdk.call("Store", "set", "s1", "ratio", 2.5).getJSONArray("params").getDouble(1), 0);

        assertEquals("METHOD_NOT_FOUND", sdk.call("Kit", "noSuchMethod").getString("error"));
        // em called with an int and a boolean also answers METHOD_NOT_FOUND.
        assertEquals("METHOD_NOT_FOUND", sdk.call("Kit", "em", 1, true).getString("error"));
        assertEquals("CLASS_NOT_FOUND", sdk.call("NoSuchPort", "x").getString("error"));
        // The cast passes one null argument rather than a null varargs array. The port fails on
        // it, and the bridge answers INVOCATION_FAILED in JSON instead of throwing.
        assertEquals("INVOCATION_FAILED", sdk.call("Network", "setConnectionMonitoring", (Object) null).getString("error"));
    }

    @Test
    public void eventsReachTheWebView() throws Exception {
        SdkTestSupport sdk = new SdkTestSupport();
        // report builds a handleEvent script from the action, the status and the other arguments
        // as a JSON array. Any javascript: prefix is stripped before comparing.
        EventReporter.report(ActionType.RESOLVE, ResultStatus.COMPLETE, "id-1", 7);
        assertEquals("window.OnewayWeb.handleEvent(\"RESOLVE\",\"COMPLETE\",[\"id-1\",7])",
                sdk.awaitEvent("id-1").replace("javascript:", ""));
    }

}
