/*
 * Chrome client that forwards page load progress to an optional PageLoadListener and logs console
 * messages and page titles through Logger.
 */
package mobi.oneway.sdk.common.webview;

import android.os.Build;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;

import mobi.oneway.sdk.common.util.Logger;

public class OWebChromeClient extends WebChromeClient {
    protected PageLoadListener progressListener;

    public OWebChromeClient() {
    }

    public OWebChromeClient(PageLoadListener progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        String fileName;
        try {
            // Only the script's file name goes into the log. If building the File throws, for
            // example on a null sourceID, the raw sourceID is logged instead.
            File file = new File(sourceID);
            fileName = file.getName();
        } catch (Exception e){
            Logger.debug("console exception",e);
            fileName = sourceID;
        }
        // Console lines reach the debug log only below KitKat. super is called on every version.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Logger.debug("JavaScript (sourceId=" + fileName + ", line=" + lineNumber + "): " + message);
        }
        super.onConsoleMessage(message, lineNumber, sourceID);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {

        // With the no-argument constructor the listener stays null, so progress events are
        // dropped.
        if (progressListener != null) {
            progressListener.onLoadProgress(newProgress);
        }

    }

    @Override
    public void onReceivedTitle(WebView webView, String title) {
        super.onReceivedTitle(webView, title);
        Logger.debug("onReceivedTitle: " + title);
    }
}
