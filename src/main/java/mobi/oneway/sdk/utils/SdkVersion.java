/*
 * Reads the SDK version string and turns it into an integer code by dropping the dots, so "1.2.3"
 * becomes 123.
 */
package mobi.oneway.sdk.utils;

import mobi.oneway.export.Ad.OnewaySdk;

/**
 * @fileName: SdkVersion
 */
public class SdkVersion {

    public static String getVersion() {
        return OnewaySdk.getVersion();
    }

    public static int getVersionCode() {
        return Integer.parseInt(getVersion().replace(".", ""));
    }
}
