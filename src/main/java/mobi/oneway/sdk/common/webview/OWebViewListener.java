/*
 * Callbacks a listener gets on an OWebView's attach, detach and visibility change.
 */
package mobi.oneway.sdk.common.webview;

public interface OWebViewListener {
    void onViewAttached(OWebView webView);

    void onViewDetached(OWebView webView);

    void onViewVisibilityChanged(OWebView webView);
}
