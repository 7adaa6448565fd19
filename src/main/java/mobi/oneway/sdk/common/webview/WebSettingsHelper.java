/*
 * Configures the WebSettings of one OWebView, runs JavaScript in it, and acts as its
 * DownloadListener so page downloads become DownloadHelper requests. OWebView calls
 * configureSettings from initView, and clearConfigCallback and restoreAccessibility from destroy.
 * On Jelly Bean and Jelly Bean MR1, configureSettings may first switch system accessibility off
 * through reflection and record this, so that restoreAccessibility can switch it back on. Failures
 * on both reflection paths are caught and only printed.
 */
package mobi.oneway.sdk.common.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import mobi.oneway.sdk.common.SdkContextHolder;
import mobi.oneway.sdk.common.util.DownloadHelper;
import mobi.oneway.sdk.common.util.FileUtils;
import mobi.oneway.sdk.common.util.Logger;
import mobi.oneway.sdk.common.util.TaskRunner;

public class WebSettingsHelper implements DownloadListener {
    private OWebView webView;

    WebSettingsHelper(OWebView webView) {
        this.webView = webView;
        // From here on, every download the page starts goes to onDownloadStart.
        this.webView.setDownloadListener(this);
    }

    private void setAccessibilityEnabled(boolean accessibilityEnabled) {
        try {
            // Uses the context from SdkContextHolder. If that is still null, the call throws and
            // the catch below prints it, leaving the state unchanged.
            AccessibilityManager accessibilityManager = (AccessibilityManager) SdkContextHolder
                    .getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (accessibilityManager != null) {
                // Calls a hidden AccessibilityManager method by reflection. If the method is
                // absent, the exception is printed and nothing changes.
                Method m = accessibilityManager.getClass().getDeclaredMethod("setAccessibilityState", boolean.class);
                m.setAccessible(true);
                m.invoke(accessibilityManager, accessibilityEnabled);
                m.setAccessible(false);
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    /**
     * Null means accessibility was never switched off; true records that it was on and must be
     * turned back on.
     */
    private Boolean accessibilityOverridden;

    private void applyAccessibilityWorkaround() {
        // Applies only on API 16 and 17.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN ||
                Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // The null check makes the switch-off happen at most once for each helper, even if
            // configureSettings runs again.
            if (accessibilityOverridden == null && isAccessibilityEnabled()) {
                // Turn accessibility off once and remember to restore it later
                accessibilityOverridden = true;
                setAccessibilityEnabled(false);
            }
        }

    }

    private boolean isAccessibilityEnabled() {
        AccessibilityManager accessibilityManager = (AccessibilityManager) webView.getContext()
                .getSystemService(Context.ACCESSIBILITY_SERVICE);
        return accessibilityManager != null && accessibilityManager.isEnabled();
    }

    public void restoreAccessibility() {
        if (accessibilityOverridden != null) {
            // Passes the saved value true, so accessibility is switched back on.
            setAccessibilityEnabled(accessibilityOverridden);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void configureSettings(WebSettings webSettings) {
        applyAccessibilityWorkaround();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Keep file URLs from reading other files or content from other origins
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }
        // Allow file access
        webSettings.setAllowFileAccess(true);

        // LOAD_DEFAULT uses cached content when it is valid and otherwise goes to the network.
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // APP cache
        webSettings.setAppCacheEnabled(true);
        File cacheFile = FileUtils.getDir(webView.getContext(),"owebView/appCache",true);
        // If the directory cannot be obtained, the WebView keeps its default cache path.
        if (cacheFile != null){
            webSettings.setAppCachePath(cacheFile.getAbsolutePath());
        }

        // DOM storage
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        File dbPathFile = FileUtils.getDir(webView.getContext(),"owebView/database",true);
        if (dbPathFile != null){
            webSettings.setDatabasePath(dbPathFile.getAbsolutePath());
        }

        //Always fetch images
        webSettings.setBlockNetworkImage(false);
        //Always fetch network resources
        webSettings.setBlockNetworkLoads(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webSettings.setDisplayZoomControls(false);
            webSettings.setEnableSmoothTransition(false);
        }

        webSettings.setGeolocationEnabled(false);
        //Disallow creating windows automatically
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        // Required for runJavaScript to have any effect.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLightTouchEnabled(false);
        webSettings.setLoadWithOverviewMode(false);
        //We want pictures to be loaded on the page
        webSettings.setLoadsImagesAutomatically(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Lets media play without a user tap.
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets some insecure resources load inside HTTPS pages on Lollipop
            // and newer.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webSettings.setNeedInitialFocus(true);
        webSettings.setPluginState(WebSettings.PluginState.OFF);
        webSettings.setRenderPriority(WebSettings.RenderPriority.NORMAL);
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setUseWideViewPort(true);

        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);

        webSettings.setTextSize(WebSettings.TextSize.NORMAL);
    }

    public void runJavaScript(final String javaScript) {
        // Null or empty input is only logged.
        if (TextUtils.isEmpty(javaScript)) {
            Logger.error("run js fail,the string is empty.");
        } else {
            String value = javaScript;
            // A missing prefix is added; for example, "play()" becomes "javascript:play()".
            if (!javaScript.startsWith("javascript:")) {
                value = "javascript:" + value;
            }

            Logger.debug("run " + value);
            final String js = value;
            // Posted to the UI thread, so callers may use any thread.
            TaskRunner.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // android 4.4 以上执行JS：
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        try {
                            // Runs with no result callback. If it throws, the same string is
                            // loaded as a URL instead.
                            webView.evaluateJavascript(js, null);
                        } catch (Exception e) {
                            Logger.debug("run js fail.", e);
                            webView.loadUrl(js);
                        }
                    } else {
                        // loadUrl is OWebView's override, so nothing runs once the view is
                        // destroyed.
                        webView.loadUrl(js);
                    }
                }
            });
        }

    }

    // Clears the static config callback held by the old WebView internals
    public  void clearConfigCallback(){
        try {

        // Before Jelly Bean, BrowserFrame is reached through the declared types of WebView's
        // mWebViewCore and its mBrowserFrame field. From Jelly Bean up to KitKat it is loaded by
        // name. Either way its static sConfigCallback is set to null, and nothing is done on
        // KitKat or newer.
        final boolean beforeJellyBean = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN;
        if(beforeJellyBean){
            Field mWebViewCoreField = WebView.class
                    .getDeclaredField("mWebViewCore");
            Class<?> mWebViewCoreFieldType = mWebViewCoreField.getType();


            Field mBrowserFrameField = mWebViewCoreFieldType
                    .getDeclaredField("mBrowserFrame");
            Class<?> browserFrameClass = mBrowserFrameField.getType();

            // set the configCallback to null
            Field sConfigCallbackField = browserFrameClass.getDeclaredField("sConfigCallback");
            sConfigCallbackField.setAccessible(true);
            // The null target works because the field is static.
            sConfigCallbackField.set(null, null);
        }
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Class<?> browserFrameClass = Class
                    .forName("android.webkit.BrowserFrame");
            Field sConfigCallback = browserFrameClass.getDeclaredField("sConfigCallback");
            if(sConfigCallback!=null)
            {
                sConfigCallback.setAccessible(true);
                sConfigCallback.set(null, null);
            }
        }
        } catch (Throwable e){
            // A missing hidden field or any other failure is printed and ignored, so destroy
            // continues.
            e.printStackTrace();
        }

    }

    @Override
    public void onDownloadStart(String url,String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Logger.debug("OWebView.onDownloadStart: url="+url+", ua=" + userAgent + ", desc=" + contentDisposition + ", mime=" + mimetype + ", len=" + contentLength);
        // The name is guessed from the URL, Content-Disposition and MIME type. Title and
        // description both use it with a 下载_ prefix, so app.apk gives 下载_app.apk.
        String name = URLUtil.guessFileName(url, contentDisposition, mimetype);
        String downloadTitle = "下载_" + name;
        DownloadHelper.download(webView.getContext(), url, downloadTitle, downloadTitle, name, null);
    }
}
