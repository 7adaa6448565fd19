/*
 * Runs HTTP GET, HEAD and POST requests for API callers and reports their outcomes asynchronously
 * through EventReporter, not through the return value. Each method turns a JSON array of [key,
 * value] header pairs into a map and starts an HttpRequest. It then returns success tagged with
 * the caller's id at once. The callback later reports COMPLETE with body, status code and response
 * headers flattened back into pairs, or FAILED. If no EventReporter instance exists, nothing is
 * sent. The static testCampaignId is shared mutable state that post reads on every call.
 */
package mobi.oneway.sdk.port;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.oneway.sdk.common.types.ActionType;
import mobi.oneway.sdk.common.types.ApiMethod;
import mobi.oneway.sdk.common.api.RequestStatus;
import mobi.oneway.sdk.common.api.ResultCode;
import mobi.oneway.sdk.common.http.HttpRequest;
import mobi.oneway.sdk.common.http.HttpResponse;
import mobi.oneway.sdk.common.result.ApiResult;
import mobi.oneway.sdk.common.util.Logger;
import mobi.oneway.sdk.webview.EventReporter;

import org.json.JSONArray;
import org.json.JSONException;

public class Http {
    /**
     * When non-empty, post appends this as a campaignId parameter to any URL containing
     * getCampaign; null or empty leaves URLs unchanged.
     */
    public static String testCampaignId = null;

    @ApiMethod
    public static ApiResult get(final String id, final String url, final JSONArray jaHeaders, final Integer connectTimeout, final Integer readTimeout) {
      final EventReporter eventReporter = EventReporter.getInstance();
        // Without a reporter the outcome could not be delivered, so the request is skipped and the
        // success result carries no id.
        if (eventReporter == null) {
            return ApiResult.success();
        }

        // An empty headers array is treated as no headers
        final JSONArray jaTempHeaders = jaHeaders != null && jaHeaders.length() == 0 ? null : jaHeaders;

       final Map<String, String> headers;
        try {
            // A malformed element throws here, such as a non-array entry or a pair missing its
            // second item; the error result carries the id and message, and no request is sent.
            headers = getHeadersMap(jaTempHeaders);
        } catch (Exception e) {
            Logger.error("handling request headers In Http Error",e);
            return ApiResult.error(ResultCode.MAPPING_HEADERS_FAILED, id, e.getMessage());
        }

        new HttpRequest(url)
                .setTimeout(connectTimeout, readTimeout)
                .setHeaders(headers)
                .execute(new HttpRequest.HttpCallback() {
                    @Override
                    public void onSuccess(HttpResponse response) {
                        try {
                            // Response headers come back as a multimap and are flattened so each
                            // value becomes its own pair.
                            JSONArray jaHeaders = getResponseHeadersMap(response.getHeaders());
                            eventReporter.report(ActionType.HTTP, RequestStatus.COMPLETE, id, url, response.getBody(), response.getStatusCode(), jaHeaders);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A header conversion failure discards the body and status code and
                            // reports the request as FAILED with a fixed message.
                            eventReporter.report(ActionType.HTTP, RequestStatus.FAILED, id, url, "Error parsing response headers");
                        }
                    }

                    @Override
                    public void onError(Throwable error, HttpResponse response) {
                        eventReporter.report(ActionType.HTTP, RequestStatus.FAILED, id, url, error);
                    }
                });

        // Success here only means the request was started; the real outcome is reported later
        // under the same id.
        return ApiResult.success(id);
    }

    /**
     * Converts a JS headers array of [key, value] pairs to a Java map.
     */
    private static Map<String, String> getHeadersMap(JSONArray jaHeaders) throws JSONException {
        // Null gives null rather than an empty map; an empty array gives an empty map, which get
        // avoids by passing null instead.
        if (jaHeaders == null) return null;

        Map<String, String> headers = new HashMap<>();

        for (int i = 0; i < jaHeaders.length(); ++i) {
            // Only indexes 0 and 1 of each pair are read, so extra items in a pair are ignored.
            JSONArray jaPair = jaHeaders.getJSONArray(i);
            String key = jaPair.getString(0);
            String value = jaPair.getString(1);

             // A header that already appeared gets its values joined with "; "
            if (headers.containsKey(key)) {
                // For example [["X","1"],["X","2"],["X","3"]] ends as X mapped to "1; 2; 3".
                headers.put(key, headers.get(key) + "; " + value);
            } else {
                headers.put(key, value);
            }
        }

        return headers;
    }

    /***
     * Converts a Java headers map to a JS array of [key, value] pairs.
     */
    public static JSONArray getResponseHeadersMap(Map<String, List<String>> headersMap) {
        JSONArray jaHeaders = new JSONArray();

        // Null or empty input yields an empty array, never null.
        if (headersMap == null || headersMap.size() == 0) return jaHeaders;

        for (String key : headersMap.keySet()) {
            // For example {"X":["1","2"]} becomes [["X","1"],["X","2"]]; pair order follows the
            // map's iteration order.
            for (String value : headersMap.get(key)) {
                JSONArray jaPair = new JSONArray();
                jaPair.put(key);
                jaPair.put(value);
                jaHeaders.put(jaPair);
            }
        }

        return jaHeaders;
    }

    @ApiMethod
    public static ApiResult head(String id, final String url, final JSONArray jaHeaders, final Integer connectTimeout, final Integer readTimeout) {
        final EventReporter eventReporter = EventReporter.getInstance();
        if (eventReporter == null) {
            return ApiResult.success();
        }

        final Map<String, String> headers;
        try {
            // Unlike get, an empty array here becomes an empty map rather than null, and a failure
            // result carries only the id.
            headers = getHeadersMap(jaHeaders);
        } catch (Exception e) {
            Logger.error("handling request headers In Http Error",e);
            return ApiResult.error(ResultCode.MAPPING_HEADERS_FAILED, id);
        }

        // Only the HEAD flag, redirect following and headers are configured; the extra 100
        // argument is passed through to execute.
        new HttpRequest(url)
                .setHeadOnly(true)
                .setFollowRedirects(true)
                .setHeaders(headers)
                .execute(new HttpRequest.HttpCallback() {
                    @Override
                    public void onSuccess(HttpResponse response) {
                        JSONArray jaHeaders = null;
                        try {
                            jaHeaders = getResponseHeadersMap(response.getHeaders());
                        } catch (Exception e) {
                            Logger.error("handling response headers In Http Error",e);
                            eventReporter.report(ActionType.HTTP, RequestStatus.FAILED, id, url, "Error parsing response headers");
                            // Returning here keeps a header failure from also being reported as
                            // COMPLETE.
                            return;
                        }

                        eventReporter.report(ActionType.HTTP, RequestStatus.COMPLETE, id, url, response.getBody(), response.getStatusCode(), jaHeaders);
                    }

                    @Override
                    public void onError(Throwable error, HttpResponse response) {
                        eventReporter.report(ActionType.HTTP, RequestStatus.FAILED, id, url, error);
                    }
                }, 100);

        return ApiResult.success(id);
    }

    @ApiMethod
    public static ApiResult post(String id, String url, String body, JSONArray jaHeaders, Integer connectTimeout, Integer readTimeout) {
        final EventReporter eventReporter = EventReporter.getInstance();

        if (eventReporter == null) {
            return ApiResult.success();
        }
        // For example ".../getCampaign?a=1" with testCampaignId "42" becomes
        // ".../getCampaign?a=1&campaignId=42"; the rewritten URL is the one sent and reported.
        if (url.contains("getCampaign") && !TextUtils.isEmpty(testCampaignId)) {
            url += "&campaignId=" + testCampaignId;
        }

        final Map<String, String> headers;
        try {
            headers = Http.getHeadersMap(jaHeaders);

        } catch (Exception e) {

            Logger.error("handling request headers In Http Error:"+e.getMessage(),e);
            return ApiResult.error(ResultCode.MAPPING_HEADERS_FAILED, id, e.getMessage());
        }

        // The callback needs an effectively final copy because url may have been reassigned above.
        final String finalUrl = url;
        new HttpRequest(url)
                .setMethod("POST")
                .setBody(body)
                .setTimeout(connectTimeout, readTimeout)
                .setHeaders(headers)
                .execute(new HttpRequest.HttpCallback() {
                    @Override
                    public void onSuccess(HttpResponse response) {

                        JSONArray jaHeaders = null;
                        try {
                            jaHeaders = Http.getResponseHeadersMap(response.getHeaders());
                        } catch (Exception e) {

                            Logger.error("handling response headers In Http Error",e);
                            eventReporter.report(ActionType.HTTP, RequestStatus.FAILED, id, finalUrl, "Error parsing response headers");
                            return;
                        }

                        eventReporter.report(ActionType.HTTP, RequestStatus.COMPLETE, id, finalUrl, response.getBody(), response.getStatusCode(), jaHeaders);
                    }

                    /**
                     * The failure is reported only when the response is not marked successful.
                     */
                    @Override
                    public void onError(Throwable error, HttpResponse response) {
                        // An error whose response is marked successful sends no report, so no
                        // event for this id ever arrives.
                        if (!response.isSuccessful()) {
                            eventReporter.report(ActionType.HTTP, RequestStatus.FAILED, id, finalUrl, error);
                        }
                    }
                });

        return ApiResult.success(id);
    }
}
