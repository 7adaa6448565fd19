/*
 * Extends the scheme-routing client, so link handling is inherited, and passes page start, finish
 * and error on to the load hooks of the OWebView it was built with.
 */
package mobi.oneway.sdk.common.webview.client;

import android.graphics.Bitmap;
import android.webkit.WebView;

import mobi.oneway.sdk.common.webview.OWebView;

/**
 * Tells the OWebView when its page starts, finishes or fails.
 */
public class OWebViewClient extends SchemeWebViewClient {

    private final OWebView webView;

    public OWebViewClient(OWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // super runs first, so the base client's work is done before the OWebView hears of the
        // start.
        webView.onLoadStarted();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        webView.onLoadFinished();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Only the (int, String, String) form is overridden. It is deprecated since API 23, and
        // newer WebViews call it by default only for main-frame errors, so subresource failures do
        // not reach onLoadError.
        webView.onLoadError();
    }

}
