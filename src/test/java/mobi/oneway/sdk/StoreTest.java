/*
 * Checks the Store port through the bridge. Seven kinds of values are kept in a storage named st
 * and listed by key prefix, then taken through a write, clear and read round trip. The error codes
 * for a missing key and a missing storage are checked too.
 */
package mobi.oneway.sdk;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    private final SdkTestSupport sdk = new SdkTestSupport();

    private Object get(String key) throws Exception {
        // A stored value comes back as the first params entry.
        return sdk.call("Store", "get", "st", key).getJSONArray("params").get(0);
    }

    @Test
    public void valuesSurviveWriteClearRead() throws Exception {
        Object[][] values = {{"a.bool", true}, {"a.double", 1.5}, {"a.int", 7}, {"a.long", 9000000000L},
                {"a.text", "hi"}, {"b.array", new JSONArray("[1,2]")}, {"b.object", new JSONObject("{\"k\":\"v\"}")}};
        for (Object[] entry : values) {
            assertEquals("ok", sdk.call("Store", "set", "st", entry[0], entry[1]).getString("status"));
        }
        // The prefix a. leaves out the two b. keys; key order is not fixed, so the keys are sorted
        // first.
        assertEquals("[\"a.bool\",\"a.double\",\"a.int\",\"a.long\",\"a.text\"]",
                sortedKeys(sdk.call("Store", "getKeys", "st", "a.", false)));
        // With true, each entry has the form key=value, here a.int=7.
        assertEquals("[\"a.int=7\"]", sdk.call("Store", "getKeys", "st", "a.i", true).getJSONArray("params").get(0).toString());

        // After write and then clear, the get right after fails. read must then bring every value
        // back with the same text form.
        sdk.call("Store", "write", "st");
        sdk.call("Store", "clear", "st");
        assertEquals("COULDNT_GET_VALUE", sdk.call("Store", "get", "st", "a.int").getString("error"));
        sdk.call("Store", "read", "st");

        for (Object[] entry : values) {
            assertEquals(entry[1].toString(), get((String) entry[0]).toString());
        }
    }

    @Test
    public void errorsAreReturned() throws Exception {
        assertEquals("COULDNT_DELETE_VALUE", sdk.call("Store", "delete", "st", "absent").getString("error"));
        assertEquals("COULDNT_GET_VALUE", sdk.call("Store", "get", "st", "absent").getString("error"));
        // An empty storage name gives a storage error rather than a value error.
        assertEquals("COULDNT_GET_STORAGE", sdk.call("Store", "get", "", "absent").getString("error"));
    }

    /**
     * Takes params[0] of a getKeys answer and returns it as sorted JSON text, so the comparison
     * does not depend on key order.
     */
    private static String sortedKeys(JSONObject result) throws Exception {
        JSONArray keys = result.getJSONArray("params").getJSONArray(0);
        java.util.List<String> list = new java.util.ArrayList<>();
        for (int i = 0; i < keys.length(); i++) {
            list.add(keys.getString(i));
        }
        java.util.Collections.sort(list);
        return new JSONArray(list).toString();
    }
}
