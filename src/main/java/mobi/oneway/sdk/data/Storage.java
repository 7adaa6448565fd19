/*
 * Keeps a JSONObject in memory that set, get, delete and getKeys work on. Nothing reaches disk
 * until write, and read replaces the whole in-memory object with the file's content. Every method
 * is synchronized on the instance, so write never sees a half-changed object.
 */
package mobi.oneway.sdk.data;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mobi.oneway.sdk.common.SdkContextHolder;
import mobi.oneway.sdk.common.util.FileUtils;
import mobi.oneway.sdk.common.util.Logger;

/**
 * JSON values under string keys, kept in memory and written to and read from one file.
 */
public class Storage {

    private final File file;
    private JSONObject data = new JSONObject();

    public Storage(File file) {
        this.file = file;
    }

    public synchronized boolean set(String key, Object value) {
        try {
            // A null value removes the key. A non-finite number makes put throw, which returns
            // false and leaves data as it was.
            data.put(key, value);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public synchronized Object get(String key) {
        return data.opt(key);
    }

    public synchronized boolean delete(String key) {
        // remove returns the old value, so false means the key was absent.
        return data.remove(key) != null;
    }

    public synchronized boolean clear() {
        data = new JSONObject();
        return true;
    }

    /**
     * The keys that start with the prefix; with values, each entry reads "key=value".
     */
    public synchronized List<String> getKeys(String prefix, Boolean withValues) {
        List<String> keys = new ArrayList<String>();
        for (Iterator<String> it = data.keys(); it.hasNext(); ) {
            String key = it.next();
            if (prefix == null || key.startsWith(prefix)) {
                // With values, a key "a" holding 1 gives "a=1". A null prefix takes every key.
                keys.add(Boolean.TRUE.equals(withValues) ? key + "=" + data.opt(key) : key);
            }
        }
        return keys;
    }

    public synchronized boolean write() throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            // The whole object is written as one JSON text in the SDK's charset, replacing the
            // file. A failed open or write throws rather than returning false.
            out.write(data.toString().getBytes(SdkContextHolder.CHARSET_NAME));
        } finally {
            out.close();
        }
        return true;
    }

    public synchronized boolean read() {
        try {
            // data is assigned only after parsing succeeds, so a missing file or bad JSON keeps
            // the previous in-memory data.
            data = new JSONObject(FileUtils.readFile(file.getAbsolutePath()));
            return true;
        } catch (Exception e) {
            Logger.debug("Couldn't read storage " + file, e);
            return false;
        }
    }
}
