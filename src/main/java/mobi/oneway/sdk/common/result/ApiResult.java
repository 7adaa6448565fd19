/*
 * Packs a port call's outcome for the web layer. A null error means success; otherwise the enum's
 * name goes under "error". toJson converts params through toJsonArray and toJsonValue, which write
 * enums by name, nest Object arrays, and fall back to JSONObject.wrap or String.valueOf.
 */
package mobi.oneway.sdk.common.result;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of a port call as the web layer receives it: {"status":"ok","params":[...]} or
 * {"status":"error","error":"NAME","params":[...]}.
 */
public class ApiResult {

    /**
     * Null for success, which is how isSuccess tells the two cases apart.
     */
    private final Enum<?> error;
    private final Object[] params;

    private ApiResult(Enum<?> error, Object[] params) {
        this.error = error;
        this.params = params;
    }

    public static ApiResult success(Object... params) {
        return new ApiResult(null, params);
    }

    public static ApiResult error(Enum<?> error, Object... params) {
        return new ApiResult(error, params);
    }

    public boolean isSuccess() {
        return error == null;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("status", isSuccess() ? "ok" : "error");
            if (!isSuccess()) {
                json.put("error", error.name());
            }
            json.put("params", toJsonArray(params));
        } catch (JSONException e) {
            // JSONObject.put throws only for values that JSON can't hold, such as a NaN double;
            // this turns it into an unchecked exception.
            throw new IllegalStateException(e);
        }
        return json;
    }

    public static JSONArray toJsonArray(Object[] values) {
        JSONArray array = new JSONArray();
        // success() with no arguments gives params of length 0 and an empty JSON array.
        for (Object value : values) {
            array.put(toJsonValue(value));
        }
        return array;
    }

    public static Object toJsonValue(Object value) {
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        // Checked before wrap, so enums inside nested arrays go through the same by-name rule.
        if (value instanceof Object[]) {
            return toJsonArray((Object[]) value);
        }
        Object wrapped = JSONObject.wrap(value);
        // wrap returns null for values it can't convert, and those fall back to their string form;
        // a null value itself becomes JSONObject.NULL.
        return wrapped != null ? wrapped : String.valueOf(value);
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
