/*
 * Reads the device model, the OS release and the user agent from Build and the system properties.
 */
package mobi.oneway.sdk.common.util;

import android.os.Build;

public class DeviceInfo {

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getUserAgent() {
        String agent = System.getProperty("http.agent");
        // Without the http.agent property, a Dalvik-style agent is built from the release and the
        // model.
        return agent != null ? agent : "Dalvik (Linux; U; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }
}
