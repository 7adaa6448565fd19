/*
 * Each instance holds only a file name and reopens the SharedPreferences on every call through
 * SdkContextHolder. Calls made before a context exists therefore fail there, not at getInstance.
 */
package mobi.oneway.sdk.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import mobi.oneway.sdk.common.SdkContextHolder;

/**
 * Named SharedPreferences of strings, opened when used (instances may be made before the SDK has a
 * context).
 */
public class PreferenceStore {

    private final String name;

    private PreferenceStore(String name) {
        this.name = name;
    }

    public static PreferenceStore getInstance(String name) {
        // Gives a new instance on each call; two instances with one name share the same preference
        // file.
        return new PreferenceStore(name);
    }

    private SharedPreferences preferences() {
        return SdkContextHolder.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String get(String key) {
        return preferences().getString(key, null);
    }

    public void put(String key, String value) {
        // apply writes to disk in the background, while a later get in this process already sees
        // the new value.
        preferences().edit().putString(key, value).apply();
    }

    public void remove(String key) {
        preferences().edit().remove(key).apply();
    }

    public Map<String, ?> getAll() {
        return preferences().getAll();
    }
}
