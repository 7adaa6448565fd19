package mobi.oneway.sdk.common.util;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonUtil {

    public static String[] toStringArray(JSONArray array) {
        if (array == null) {
            return null;
        }
        String[] values = new String[array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.optString(i);
        }
        return values;
    }

    /**
     * x, y, width and height of the video; -1 fills the screen in that dimension. Null gives null.
     */
    public static int[] parseVideoFrame(JSONArray frame) throws JSONException {
        return toIntArray(frame, 4);
    }

    /**
     * Alpha, red, green and blue of the background. Null gives null.
     */
    public static int[] parseBgColor(JSONArray color) throws JSONException {
        return toIntArray(color, 4);
    }

    private static int[] toIntArray(JSONArray array, int count) throws JSONException {
        if (array == null) {
            return null;
        }
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = array.getInt(i);
        }
        return values;
    }
}
