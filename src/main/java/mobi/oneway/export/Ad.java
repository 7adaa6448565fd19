package mobi.oneway.export;

import mobi.oneway.sdk.SdkBuildConfig;

/**
 * The SDK's face to the host app.
 */
public class Ad {

    public static class OnewaySdk {

        public static String getVersion() {
            return SdkBuildConfig.VERSION_NAME;
        }
    }
}
