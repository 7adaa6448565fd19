package mobi.oneway.sdk.common.webview.client;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import mobi.oneway.sdk.common.util.AppUtils;
import mobi.oneway.sdk.common.webview.OWebSchemeListener;

/**
 * Keeps http and https links in the view; other schemes go to the scheme listener, else to the
 * app that handles them.
 */
public class SchemeWebViewClient extends WebViewClient {

    private OWebSchemeListener schemeListener;

    public void setSchemeListener(OWebSchemeListener schemeListener) {
        this.schemeListener = schemeListener;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return false;
        }
        if (schemeListener == null || !schemeListener.onScheme(url)) {
            AppUtils.handleUrl(view.getContext(), url);
        }
        return true;
    }
}
