/*
 * Maps storage requests onto the Storage that StorageRegistry returns for the given callbackId.
 * Each request turns that Storage's boolean or value into an ApiResult. When no storage is
 * registered for the id, every request returns COULDNT_GET_STORAGE. All set overloads funnel into
 * doSet.
 */
package mobi.oneway.sdk.port;

import java.io.IOException;
import java.util.List;

import mobi.oneway.sdk.common.types.ApiMethod;
import mobi.oneway.sdk.common.types.StorageError;
import mobi.oneway.sdk.common.result.ApiResult;
import mobi.oneway.sdk.data.Storage;
import mobi.oneway.sdk.data.StorageRegistry;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * callbackId is used only as the StorageRegistry lookup key and is echoed back in results.
 */
public class Store {

    @ApiMethod
    public static ApiResult clear(String callbackId) {

        Storage storage = getStorage(callbackId);

        if (storage == null) {
            return ApiResult.error(StorageError.COULDNT_GET_STORAGE, callbackId);
        }

        boolean success = storage.clear();

        return success ? ApiResult.success(callbackId) : ApiResult.error(StorageError.COULDNT_CLEAR_STORAGE, callbackId);
    }

    @ApiMethod
    public static ApiResult delete(String callbackId, String key) {

        Storage storage = getStorage(callbackId);

        if (storage == null) {
            return ApiResult.error(StorageError.COULDNT_GET_STORAGE, callbackId);
        }

        boolean success = storage.delete(key);

        return success ? ApiResult.success(callbackId) : ApiResult.error(StorageError.COULDNT_DELETE_VALUE, callbackId);
    }

    /**
     * Unlike clear and delete, this echoes the key and value rather than callbackId in its result,
     * once the storage has been found.
     */
    private static ApiResult doSet(String callbackId, String key, Object value) {

        Storage storage = getStorage(callbackId);

        if (storage == null) {
            return ApiResult.error(StorageError.COULDNT_GET_STORAGE, callbackId, key, value);
        }

        boolean success = storage.set(key, value);

        return success ? ApiResult.success(key, value) : ApiResult.error(StorageError.COULDNT_SET_VALUE, key, value);
    }

    @ApiMethod
    public static ApiResult get(String callbackId, String key) {

        Storage storage = getStorage(callbackId);

        if (storage == null) {
            return ApiResult.error(StorageError.COULDNT_GET_STORAGE, callbackId, key);
        }

        Object value = storage.get(key);

        // A key that is absent and a key stored with a null value both return COULDNT_GET_VALUE.
        return value == null ? ApiResult.error(StorageError.COULDNT_GET_VALUE, key) : ApiResult.success(value);
    }

    @ApiMethod
    public static ApiResult getKeys(String callbackId, String prefix, Boolean withValues) {

        Storage storage = getStorage(callbackId);

        if (storage == null) {
            return ApiResult.error(StorageError.COULDNT_GET_STORAGE, callbackId, prefix);
        }

        // withValues is passed straight through. A null key list becomes an empty JSONArray, so
        // callers always receive an array.
        List<String> keys = storage.getKeys(prefix, withValues);

        return ApiResult.success(keys == null ? new JSONArray() : new JSONArray(keys));
    }

    /**
     * The single lookup point; every public method gets its Storage through here.
     */
    private static Storage getStorage(String callbackId) {
        return StorageRegistry.getStorage(callbackId);
    }

    @ApiMethod
    public static ApiResult read(String callbackId) {

        Storage storage = getStorage(callbackId);

        if (storage == null) {
            return ApiResult.error(StorageError.COULDNT_GET_STORAGE, callbackId);
        }

        // read's outcome is not checked, so this returns success whenever the storage exists.
        storage.read();

        return ApiResult.success(callbackId);
    }

    /**
     * There is one overload per accepted value type. Only the static type of the value differs
     * between them, because they all delegate to doSet.
     */
    @ApiMethod
    public static ApiResult set(String callbackId, String key, Boolean value) {
        return doSet(callbackId, key, value);
    }

    @ApiMethod
    public static ApiResult set(String callbackId, String key, Double value) {
        return doSet(callbackId, key, value);
    }

    @ApiMethod
    public static ApiResult set(String callbackId, String key, Integer value) {
        return doSet(callbackId, key, value);
    }

    @ApiMethod
    public static ApiResult set(String callbackId, String key, Long value) {
        return doSet(callbackId, key, value);
    }

    @ApiMethod
    public static ApiResult set(String callbackId, String key, String value) {
        return doSet(callbackId, key, value);
    }

    @ApiMethod
    public static ApiResult set(String callbackId, String key, JSONArray value) {
        return doSet(callbackId, key, value);
    }

    @ApiMethod
    public static ApiResult set(String callbackId, String key, JSONObject value) {
        return doSet(callbackId, key, value);
    }

    @ApiMethod
    public static ApiResult write(String callbackId) {

        Storage storage = getStorage(callbackId);

        if (storage == null) {
            return ApiResult.error(StorageError.COULDNT_GET_STORAGE, callbackId);
        }

        boolean success;

        try {
            // An IOException is printed and treated like a false return, so both cases give
            // COULDNT_WRITE_STORAGE_TO_CACHE.
            success = storage.write();
        } catch (IOException e) {
            e.printStackTrace();
            success = false;
        }

        return success ? ApiResult.success(callbackId) : ApiResult.error(StorageError.COULDNT_WRITE_STORAGE_TO_CACHE, callbackId);
    }
}
