/*
 * Callback told, after a back press, whether the WebView moved back in its history.
 */
package mobi.oneway.sdk.common.webview;

public interface WebviewBackListener {
    public void onBackPressed(boolean handled);
}
