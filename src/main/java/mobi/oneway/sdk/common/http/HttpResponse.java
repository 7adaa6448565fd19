/*
 * Holds what HttpRequest.send read: the status code, the headers without the status line's null
 * key, and the body. The setters are package-private, so only the http package fills it.
 */
package mobi.oneway.sdk.common.http;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class HttpResponse {

    /**
     * -1 until a status is read; a request that failed before a reply keeps it, and isSuccessful
     * then returns false.
     */
    private int statusCode = -1;
    private String body;
    private Map<String, List<String>> headers = Collections.emptyMap();

    void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    void setBody(String body) {
        this.body = body;
    }

    void setHeaders(Map<String, List<String>> headers) {
        this.headers = headers;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public boolean isSuccessful() {
        return statusCode >= 200 && statusCode < 300;
    }
}
