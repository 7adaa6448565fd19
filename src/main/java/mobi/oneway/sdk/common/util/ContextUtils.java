package mobi.oneway.sdk.common.util;

import android.content.Context;

import mobi.oneway.sdk.common.SdkContextHolder;

public class ContextUtils {

    /**
     * A system service of the SDK's context; null before the SDK has one.
     */
    public static Object getSystemService(String name) {
        Context context = SdkContextHolder.getContext();
        return context == null ? null : context.getSystemService(name);
    }
}
