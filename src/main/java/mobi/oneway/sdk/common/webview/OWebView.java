/*
 * WebView subclass that wraps page loading with a full-size WebLoadingView overlay, an optional
 * thin progress bar, back-key handling and view listener callbacks. initView builds the settings
 * helper and the overlay, then installs the clients and passes this view to them as the listener.
 * A load error shows the overlay's error text and registers with NetworkMonitor; tapping the error
 * or a later connection event then calls retry, which reloads and shows the spinner. After
 * destroy, loadUrl is ignored and network callbacks return early.
 */
package mobi.oneway.sdk.common.webview;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import mobi.oneway.sdk.common.util.NetworkMonitor;
import mobi.oneway.sdk.common.util.ViewUtils;
import mobi.oneway.sdk.common.util.Logger;
import mobi.oneway.sdk.common.webview.client.OWebViewClient;
import mobi.oneway.sdk.common.webview.client.SchemeWebViewClient;

public class OWebView extends WebView implements NetworkMonitor.NetworkListener, PageLoadListener {
    protected ProgressBar progressBar;
    /**
     * Still false when the constructors run initView, so the bar is only created later by
     * setNeedProgressBar(true).
     */
    protected boolean needProgressBar = false;
    protected OWebViewListener viewListener;
    protected WebviewBackListener webviewBackListener;
    protected WebLoadingView loadingView;
    /**
     * Set by destroy and never cleared. It makes loadUrl a no-op and makes onConnected return
     * early.
     */
    protected boolean destroyed = false;


    public OWebView(Context context) {
        super(context);
        initView(context);
    }

    public OWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public OWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    @Override
    public void onLoadStarted() {
        if (needProgressBar){
            progressBar.setVisibility(VISIBLE);
            // Shows a small starting value of 5 out of 100 before real progress arrives.
            progressBar.setProgress(5);
        }
    }
    @Override
    public void onLoadProgress(int progress) {
        if (needProgressBar){
            progressBar.setProgress(progress);
        }
    }

    /**
     * Created first in initView because its constructor registers as the download listener and
     * configureSettings runs on it.
     */
    protected WebSettingsHelper settingsHelper;

    /**
     * While false, onKeyDown passes every key, back included, to WebView.
     */
    protected boolean handleKeyEvent = false;

    /**
     * Holds whatever was last passed to setWebViewClient. setOWebSchemeListener forwards to it.
     */
    protected SchemeWebViewClient webClient;

    protected void initView(Context context){
        settingsHelper = new WebSettingsHelper(this);
        // Remote content debugging is turned on only on KitKat or newer and only when the host app
        // is debuggable. The switch is static, so it applies to every WebView in the process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0){
            setWebContentsDebuggingEnabled(true);
        }

        this.setHorizontalScrollBarEnabled(false);
        this.setVerticalScrollBarEnabled(false);
        this.setInitialScale(0);
        this.setBackgroundColor(Color.TRANSPARENT);

        if (needProgressBar){
            addProgressBar();
        }

        // The overlay fills the view and stays hidden until showLoading or showError. Tapping it
        // while the error shows calls retry.
        loadingView = new WebLoadingView(context);
        loadingView.setBackgroundColor(Color.WHITE);
        loadingView.setOnErrMsgClickListener(new WebLoadingView.ErrorClickListener() {
            @Override
            public void onErrorClick() {
                retry();
            }
        });
        addView(loadingView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        settingsHelper.configureSettings(getSettings());

        // Because setWebViewClient is overridden below, this also stores the client in webClient.
        setWebViewClient(new OWebViewClient(this));
        setWebChromeClient(new OWebChromeClient(this));
    }

    public void runJavaScript(String javaScript) {
        settingsHelper.runJavaScript(javaScript);
    }

    @Override
    public void onLoadFinished() {
        if (needProgressBar){
            Logger.debug("onPageFinished");

            if (progressBar != null){
                progressBar.setVisibility(GONE);
            }
        }
        // An overlay that is showing an error stays up when the page finishes, so a failed load is
        // not hidden by the finish event that follows it.
        if (loadingView != null && loadingView.getState() != WebLoadingView.LoadingState.error) {
            loadingView.hide();
        }
    }
    @Override
    public void onLoadError() {
        if (loadingView != null) {
            loadingView.showDefaultError();
            // Registers for connectivity changes so onConnected can retry. This runs again on
            // every error.
            NetworkMonitor.addListener(this);
        }
    }

    /**
     * showLoading removes the error text and sets the state to loading. The next onLoadFinished
     * can therefore hide the overlay again, which an error state would block.
     */
    public void retry() {
        reload();
        loadingView.showLoading();
    }

    @Override
    public void destroy() {
        // Set first so any loadUrl call made during or after teardown is ignored.
        destroyed = true;
        Logger.debug("On WebView destroy, clearing webview's resources...");
        // clear presentation;
        stopLoading();
        // Replaces the current page with empty content before JavaScript is disabled and history
        // is cleared.
        loadDataWithBaseURL(null, "", "text/html", "utf-8", null);

        getSettings().setJavaScriptEnabled(false);

        clearHistory();
        clearView();
        // Removes the overlay and the progress bar layout from this view.
        removeAllViews();

        setTag(null);

        // The overlay drops its children and click listener before the reference is nulled. Later
        // onLoadFinished or onLoadError calls see null and do nothing.
        loadingView.reset();
        loadingView = null;
        needProgressBar = false;
        progressBar = null;

        ViewUtils.removeFromParent(this);

        // Clears a static WebView config callback on older platforms. Accessibility is restored
        // only if configureSettings turned it off.
        settingsHelper.clearConfigCallback();
        settingsHelper.restoreAccessibility();

        // Any Throwable from the platform destroy is ignored.
        try {
            super.destroy();
        } catch (Throwable ignored) {
        }
    }

    protected void addProgressBar() {
        Logger.debug("addProgressBar");

        LinearLayout layout = new LinearLayout(getContext());
        layout.setGravity(Gravity.CENTER);

        progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        // A max of 100 matches the 0 to 100 progress values passed to onLoadProgress.
        progressBar.setMax(100);
        progressBar.setProgress(0);
        progressBar.setBackgroundColor(Color.parseColor("#dedede"));
        // The 9dp-tall bar sits centered inside a 3dp-high full-width container, so only a thin
        // strip of it shows.
        layout.addView(progressBar, ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(getContext(), 9.0F));

        this.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(getContext(), 3.0F));
    }

    /**
     * Goes back in history when possible and tells the back listener whether that happened.
     * onKeyDown returns this result directly without calling super, so on the first page the back
     * key is reported as unhandled.
     */
    public boolean handleBackPressed() {
        Logger.debug("onBackPressed.");
        boolean handled = false;
        if (this.canGoBack()) {
            this.goBack();
            handled = true;
        }

        if (webviewBackListener != null) {
            webviewBackListener.onBackPressed(handled);
        }

        return handled;
    }

    public OWebViewListener getViewListener() {

        return viewListener;
    }

    public WebviewBackListener getWebviewBackListener() {

        return webviewBackListener;
    }

    @Override
    public void loadUrl(String url) {
        if (!destroyed) {
            super.loadUrl(url);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (viewListener != null) {
            viewListener.onViewAttached(this);
        }
    }

    @Override
    public void onConnected(NetworkMonitor.NetworkState state) {
        if (destroyed || loadingView == null) {
            return;
        }

        if (loadingView.getState() == WebLoadingView.LoadingState.error) {
            retry();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (viewListener != null) {
            viewListener.onViewDetached(this);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event) {
        Logger.debug("OWebView.onKeyDown: " + keyCode);
        if (handleKeyEvent) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    return handleBackPressed();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Reports only changes to this view itself, not visibility changes of its ancestors.
        if (viewListener != null && changedView == this) {
            viewListener.onViewVisibilityChanged(this);
        }
    }

    public void setHandleKeyEvent(boolean handleKeyEvent) {
        this.handleKeyEvent = handleKeyEvent;
    }

    /**
     * Turning the bar on creates it once. Turning it off keeps the bar, but later load callbacks
     * skip it, so a bar that is showing stays in its last state.
     */
    public void setNeedProgressBar(boolean needProgressBar) {
        this.needProgressBar = needProgressBar;
        if (needProgressBar && progressBar == null) {
            addProgressBar();
        }
    }

    /**
     * Does nothing while webClient is null. The listener is not stored here, so it has to be set
     * again after another client is installed.
     */
    public void setOWebSchemeListener (OWebSchemeListener oWebSchemeListener){
        if (webClient != null){
            webClient.setSchemeListener(oWebSchemeListener);
        }
    }

    public void setViewListener(OWebViewListener viewListener) {
        this.viewListener = viewListener;
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        super.setWebViewClient(client);
        // The cast throws for any client that is not a SchemeWebViewClient, and null clears
        // webClient.
        webClient = (SchemeWebViewClient) client;
    }

    public void setWebviewBackListener(WebviewBackListener webviewBackListener) {
        this.webviewBackListener = webviewBackListener;
    }
}
