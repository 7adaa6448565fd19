/*
 * Callbacks for a page load's start, progress, finish and error.
 */
package mobi.oneway.sdk.common.webview;

public interface PageLoadListener {
    void onLoadStarted();

    void onLoadProgress(int progress);

    void onLoadFinished();

    void onLoadError();
}
