/*
 * Process-wide static holder for the application context and publisher id. initialize sets both,
 * and helpers such as WebSettingsHelper read them.
 */
package mobi.oneway.sdk.common;

import android.content.Context;

public class SdkContextHolder {

    public static final String CHARSET_NAME = "UTF-8";

    private static Context appContext;
    private static String publishId;

    public static void initialize(Context context,String publishId){
        appContext = context;
        SdkContextHolder.publishId = publishId;
    }

    public static Context getContext(){
        // Returns null until initialize has run.
        return appContext;
    }

    public static String getPublishId(){
        // Never returns null: a missing or null publisher id reads as an empty string.
        return publishId != null ? publishId : "";
    }
}
