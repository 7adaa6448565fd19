package mobi.oneway.sdk.data;

import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import mobi.oneway.sdk.common.SdkContextHolder;

/**
 * One Storage per id, backed by a file of that id in the app's files.
 */
public class StorageRegistry {

    private static final Map<String, Storage> storages = new HashMap<String, Storage>();

    public static synchronized Storage getStorage(String id) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        Storage storage = storages.get(id);
        if (storage == null) {
            storage = new Storage(new File(SdkContextHolder.getContext().getFilesDir(), "oneway_storage_" + id + ".json"));
            storages.put(id, storage);
        }
        return storage;
    }
}
