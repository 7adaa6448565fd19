/*
 * Configured through the setters and then start(), it builds an OWebView on the UI thread,
 * registers itself as that view's DownloadListener, and loads either the stored html with url as
 * base or url itself. When the page triggers a download, onDownloadStart turns the download URL
 * into a file name and title and hands them, with the stored session, campaign, okDownload and
 * threads values, to Intent.startDownload. html and encoding matter only before createWebView
 * runs; the other fields are read again each time a download starts.
 */
package mobi.oneway.sdk.webview;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import mobi.oneway.sdk.common.util.TaskRunner;
import mobi.oneway.sdk.common.webview.OWebView;
import mobi.oneway.sdk.port.Intent;

/**
 * Loads a page (url, or html) in an OWebView that shows nowhere; the page's download goes through
 * Intent.startDownload with this view's session, campaign, okDownload and threads.
 */
public class WebDownloadView implements DownloadListener {

    protected final Context context;
    protected final String url;
    protected String html;
    protected String encoding;
    protected String sessionId;
    protected String campaignId;
    protected boolean okDownload;
    protected int threads;
    protected String caseName;
    protected OWebView webView;

    public WebDownloadView(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    public void setOkDownload(boolean okDownload) {
        this.okDownload = okDownload;
    }

    public void setThreads(int threads) {
        this.threads = threads;
    }

    public void setCaseName(String caseName) {
        this.caseName = caseName;
    }

    /**
     * Returns at once and the view is built by the posted task, so getWebView returns null until
     * createWebView has run.
     */
    public void start() {
        TaskRunner.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                createWebView();
            }
        });
    }

    /**
     * On the main thread: the OWebView with this download listener, loading the page.
     */
    protected OWebView createWebView() {
        webView = new OWebView(context);
        webView.setDownloadListener(this);
        if (!TextUtils.isEmpty(html)) {
            // Passing url as the base URL lets relative links in the html resolve against it; an
            // empty or missing encoding falls back to utf-8.
            webView.loadDataWithBaseURL(url, html, "text/html", TextUtils.isEmpty(encoding) ? "utf-8" : encoding, null);
        } else {
            webView.loadUrl(url);
        }
        return webView;
    }

    public OWebView getWebView() {
        return webView;
    }

    @Override
    public void onDownloadStart(String downloadUrl, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // The name is guessed from the URL, Content-Disposition and MIME type; the title is
        // caseName when set, else that name, and it fills both title arguments.
        String name = URLUtil.guessFileName(downloadUrl, contentDisposition, mimetype);
        String title = TextUtils.isEmpty(caseName) ? name : caseName;
        Intent.startDownload(downloadUrl, title, title, name, sessionId, campaignId, okDownload, threads);
    }
}
