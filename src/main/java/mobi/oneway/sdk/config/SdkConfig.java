/*
 * Holds the publish id given at startup and reads every other setting from the host app's manifest
 * meta-data once, in the constructor. Each getter looks up its key in that saved bundle and falls
 * back to an empty string, so callers never get null and must test for the empty string instead.
 */
package mobi.oneway.sdk.config;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The SDK's settings: the publish id, and what the host app gives as manifest meta-data.
 */
public class SdkConfig {

    public static final String META_APP_KEY = "mobi.oneway.sdk.APP_KEY";
    public static final String META_CHANNEL = "mobi.oneway.sdk.CHANNEL";
    public static final String META_REGION = "mobi.oneway.sdk.REGION";
    public static final String META_WEB_APP_URL = "mobi.oneway.sdk.WEB_APP_URL";

    private final String appId;
    private final Bundle metaData;

    public SdkConfig(Context context, String publishId) {
        this.appId = publishId == null ? "" : publishId;
        Bundle data = null;
        try {
            data = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // A missing package and an app without meta-data both end with an empty bundle, so every
        // getter returns its empty default.
        this.metaData = data == null ? new Bundle() : data;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return metaData.getString(META_APP_KEY, "");
    }

    public String getChannel() {
        return metaData.getString(META_CHANNEL, "");
    }

    public String getRegion() {
        return metaData.getString(META_REGION, "");
    }

    public String getWebAppUrl() {
        return metaData.getString(META_WEB_APP_URL, "");
    }
}
