/*
 * Robolectric tests of the Intent bridge calls, run through SdkTestSupport with the package
 * manager shadowed so each test decides which packages and activities exist, plus one test that
 * drives OWebView's error overlay directly. Popup cases wait for the DOWNLOAD_CONFIRM_SHOWN event
 * and then for the dialog, and search its window's view tree with find. Launch results are read
 * from the first element of the call's params array, and started activities from the shadow of the
 * application or of sdk.host, depending on which context each call uses.
 */
package mobi.oneway.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import mobi.oneway.sdk.common.webview.OWebView;
import mobi.oneway.sdk.common.webview.WebLoadingView;

@RunWith(RobolectricTestRunner.class)
public class IntentTest {

    private static final String PAGE = "http://127.0.0.1:9/page";
    private static final String GAME = "com.example.game";

    private final SdkTestSupport sdk = new SdkTestSupport();
    private final ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());

    private boolean launch(String method, Object argument) throws Exception {
        return sdk.call("Intent", method, argument).getJSONArray("params").getBoolean(0);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first, checking the view itself before its children and returning the first match;
        // null when the tree holds none, which the popup test uses to assert there is no Button.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static ResolveInfo activityOf(String packageName, String name) {
        // Only package and class names are filled in, which is all the shadow needs to resolve an
        // intent to this activity.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = name;
        return info;
    }

    private Dialog awaitPopup() throws Exception {
        sdk.awaitEvent("\"DOWNLOAD_CONFIRM_SHOWN\"");
        // Polls for about five seconds, idling the main looper each round so the posted dialog can
        // appear; returns null if it never does.
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void popupWebViewShowsThePageUntilDismissed() throws Exception {
        assertTrue(launch("launchWebView", PAGE));
        Dialog dialog = awaitPopup();
        assertTrue(dialog.isShowing());
        OWebView page = find(dialog.getWindow().getDecorView(), OWebView.class);
        assertEquals(PAGE, shadowOf(page).getLastLoadedUrl());
        assertEquals(null, find(dialog.getWindow().getDecorView(), Button.class));

        dialog.dismiss();
        sdk.awaitEvent("\"DOWNLOAD_CONFIRM_CLOSED\"");
    }

    @Test
    public void launchShowsTheStoreButtonAndLaunchAppStartsThatPackage() throws Exception {
        assertTrue(launch("launch", new JSONObject().put("uri", PAGE).put("appStoreId", GAME)));
        Dialog dialog = awaitPopup();
        // The store button opens the market details page for the appStoreId given to launch.
        find(dialog.getWindow().getDecorView(), Button.class).performClick();
        assertEquals(Uri.parse("market://details?id=" + GAME), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());

        // launchApp is expected to fail while the package is missing, and again once it is
        // installed but has no ACTION_MAIN activity; only after that activity resolves does it
        // start it.
        assertFalse(sdk.call("Intent", "launchApp", GAME, "", "").getJSONArray("params").getBoolean(0));
        PackageInfo game = new PackageInfo();
        game.packageName = GAME;
        packages.installPackage(game);
        assertFalse(sdk.call("Intent", "launchApp", GAME, "", "").getJSONArray("params").getBoolean(0));
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN, null).setPackage(GAME), activityOf(GAME, GAME + ".Main"));
        assertTrue(sdk.call("Intent", "launchApp", GAME, "", "").getJSONArray("params").getBoolean(0));
        assertEquals(new ComponentName(GAME, GAME + ".Main"), shadowOf(sdk.host).getNextStartedActivity().getComponent());

        // the package asked for, not the one the popup stored
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        packages.installPackage(other);
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN, null).setPackage(other.packageName), activityOf(other.packageName, "Other"));
        assertTrue(sdk.call("Intent", "launchApp", other.packageName, "", "").getJSONArray("params").getBoolean(0));
        assertEquals(new ComponentName(other.packageName, "Other"), shadowOf(sdk.host).getNextStartedActivity().getComponent());
    }

    @Test
    public void outsideUrlAndSystemApp() throws Exception {
        // With outside set, the page opens in a separate ACTION_VIEW activity started from the
        // application instead of a popup.
        assertTrue(launch("launchWeb", new JSONObject().put("url", PAGE).put("outside", true)));
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(PAGE), view.getData());

        assertTrue(sdk.call("Intent", "launchSystemApp", Intent.ACTION_MAIN, Intent.CATEGORY_APP_CALCULATOR)
                .getJSONArray("params").getBoolean(0));
        Intent system = shadowOf(sdk.host).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, system.getAction());
        assertTrue(system.hasCategory(Intent.CATEGORY_APP_CALCULATOR));
    }

    @Test
    public void launchAppByDataStartsTheDescribedIntent() throws Exception {
        Intent described = new Intent(Intent.ACTION_VIEW, Uri.parse("game://level/3")).setPackage(GAME);
        packages.addResolveInfoForIntent(described, activityOf(GAME, GAME + ".Level"));
        // With activity checking on, the second call's ok status and empty activity queue show
        // that an intent nothing resolves is handled without starting anything.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals("ok", sdk.call("Intent", "launchAppByData", new JSONObject().put("packageName", GAME)
                .put("action", Intent.ACTION_VIEW).put("uri", "game://level/3")).getString("status"));
        // filterEquals compares action, data, type, package, component and categories, ignoring
        // extras.
        assertTrue(described.filterEquals(shadowOf(sdk.host).getNextStartedActivity()));

        assertEquals("ok", sdk.call("Intent", "launchAppByData", new JSONObject().put("action", "mobi.none.NO_APP")).getString("status"));
        assertNull(shadowOf(sdk.host).getNextStartedActivity());
    }

    @Test
    public void schemesAndPackagesThatNoAppHandles() throws Exception {
        // launchSchemes is expected to report true when no app handles the scheme and false when
        // one does, and in that second case to send ON_DEEPLINK with false, the URI and the
        // handling package.
        assertTrue(launch("launchSchemes", new JSONArray("[\"nobody://x\"]")));
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("chat://open")), activityOf("com.example.chat", "Chat"));
        assertFalse(launch("launchSchemes", new JSONArray("[\"chat://open\"]")));
        assertTrue(sdk.awaitEvent("\"ON_DEEPLINK\"").endsWith("[false,\"chat:\\/\\/open\",\"com.example.chat\"])"));

        // launchSwu is expected to give true for a package that is not installed and false for the
        // second package name.
        assertTrue(launch("launchSwu", new JSONArray("[\"com.not.installed\"]")));
        assertFalse(launch("launchSwu", new JSONArray("[\"mobi.oneway.sdk\"]")));
    }

    @Test
    public void failedPageShowsTheErrorAndReloadsOnTap() {
        OWebView webView = new OWebView(sdk.host);
        webView.loadUrl(PAGE);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Simulates a failed load by calling the client's error callback and then its finish
        // callback by hand.
        client.onReceivedError(webView, -2, "unreachable", PAGE);
        client.onPageFinished(webView, PAGE);
        WebLoadingView loading = find(webView, WebLoadingView.class);
        assertEquals(WebLoadingView.LoadingState.error, loading.getState());
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals("加载失败，请检查网络后点击重试!", find(loading, TextView.class).getText().toString());

        loading.performClick();
        // A tap on the error overlay reloads once and puts it back in the loading state with a
        // progress bar.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertEquals(WebLoadingView.LoadingState.loading, loading.getState());
        assertNotNull(find(loading, ProgressBar.class));

        // A clean start and finish with no error in between leave the overlay ok and hidden.
        client.onPageStarted(webView, PAGE, null);
        client.onPageFinished(webView, PAGE);
        assertEquals(WebLoadingView.LoadingState.ok, loading.getState());
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, webView.getSettings().getMixedContentMode());

        webView.setNeedProgressBar(true);
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 60);
        // With the progress bar turned on, it is expected as the web view's last child, and a
        // progress of 60 from the chrome client sets it to 60.
        ProgressBar bar = find(webView.getChildAt(webView.getChildCount() - 1), ProgressBar.class);
        assertEquals(60, bar.getProgress());
    }
}
