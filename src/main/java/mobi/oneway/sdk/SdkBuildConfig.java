/*
 * Compile-time constants for the SDK module: a release build with no flavor, version 2.5.3 (code
 * 253), plus a separate base version pair.
 */
package mobi.oneway.sdk;

public final class SdkBuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "mobi.oneway.sdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 253;
  public static final String VERSION_NAME = "2.5.3";
  public static final int BASE_VERSION_CODE = 15;
  public static final String BASE_VERSION_NAME = "2.4.0.50";
}
