/*
 * Builds one HTTP request with chained setters and sends it on a background task through
 * HttpURLConnection, filling an HttpResponse with status, headers and body. execute waits the
 * given delay on that task. send then writes any body, reads the status and headers, and reads the
 * body from the error stream for codes of 400 and above. Exceptions in the delay or the exchange
 * go to onError with the partly filled response; otherwise onSuccess is called, including for 4xx
 * and 5xx codes.
 */
package mobi.oneway.sdk.common.http;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mobi.oneway.sdk.common.SdkContextHolder;
import mobi.oneway.sdk.common.util.FileUtils;
import mobi.oneway.sdk.common.util.TaskRunner;

/**
 * One HTTP request over HttpURLConnection, sent off the calling thread.
 */
public class HttpRequest {

    /**
     * Called on the background task thread with one of the two methods per execute.
     */
    public interface HttpCallback {
        void onSuccess(HttpResponse response);

        /**
         * The request failed; the response holds the status and body where there were any.
         */
        void onError(Throwable error, HttpResponse response);
    }

    /**
     * Milliseconds, used for both the connect and read timeouts unless set otherwise.
     */
    private static final int DEFAULT_TIMEOUT = 30000;

    private final String url;
    private String method = "GET";
    /**
     * Null means that no body is written and output is not enabled.
     */
    private String body;
    private Map<String, String> headers;
    private int connectTimeout = DEFAULT_TIMEOUT;
    private int readTimeout = DEFAULT_TIMEOUT;
    /**
     * Passed to setInstanceFollowRedirects on each send.
     */
    private boolean followRedirects = true;

    public HttpRequest(String url) {
        this.url = url;
    }

    public HttpRequest setMethod(String method) {
        this.method = method;
        return this;
    }

    public HttpRequest setBody(String body) {
        this.body = body;
        return this;
    }

    public HttpRequest setHeaders(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    /**
     * Null keeps the default of 30 s.
     */
    public HttpRequest setTimeout(Integer connectTimeout, Integer readTimeout) {
        // Example: setTimeout(5000, null) gives a 5000 ms connect timeout and keeps the 30000 ms
        // read timeout.
        this.connectTimeout = connectTimeout != null ? connectTimeout : DEFAULT_TIMEOUT;
        this.readTimeout = readTimeout != null ? readTimeout : DEFAULT_TIMEOUT;
        return this;
    }

    public HttpRequest setHeadOnly(boolean headOnly) {
        // false leaves the method as it was instead of resetting it to GET.
        return headOnly ? setMethod("HEAD") : this;
    }

    public HttpRequest setFollowRedirects(boolean followRedirects) {
        this.followRedirects = followRedirects;
        return this;
    }

    public void execute(HttpCallback callback) {
        execute(callback, 0);
    }

    /**
     * Sends the request after the given delay in milliseconds.
     */
    public void execute(final HttpCallback callback, final int delayMillis) {
        TaskRunner.runInBackground(new Runnable() {
            @Override
            public void run() {
                HttpResponse response = new HttpResponse();
                try {
                    // The delay runs on the background task, so the caller never blocks; an
                    // interrupt during the delay reaches onError.
                    Thread.sleep(delayMillis);
                    send(response);
                } catch (Exception e) {
                    // The response still holds status -1 if the failure came before a reply.
                    callback.onError(e, response);
                    return;
                }
                callback.onSuccess(response);
            }
        });
    }

    private void send(HttpResponse response) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setInstanceFollowRedirects(followRedirects);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (body != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                // The body is encoded with SdkContextHolder.CHARSET_NAME.
                out.write(body.getBytes(SdkContextHolder.CHARSET_NAME));
                out.close();
            }
            response.setStatusCode(connection.getResponseCode());
            Map<String, List<String>> responseHeaders = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                // The status line comes under a null key.
                if (header.getKey() != null) {
                    responseHeaders.put(header.getKey(), header.getValue());
                }
            }
            response.setHeaders(responseHeaders);
            // getErrorStream can return null, for example when there is no error body; this gives
            // an empty body string.
            InputStream in = response.getStatusCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
            response.setBody(in == null ? "" : FileUtils.readStream(in));
        } finally {
            // The disconnect also runs on failure, and it comes after the body has been read into
            // a string.
            connection.disconnect();
        }
    }

}
