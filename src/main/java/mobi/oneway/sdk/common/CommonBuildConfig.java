/*
 * Compile-time constants for the common module: a release build with no flavor, version name
 * 1.0.804 matching code 804.
 */
package mobi.oneway.sdk.common;

public final class CommonBuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "mobi.oneway.sdk.common";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 804;
  public static final String VERSION_NAME = "1.0.804";
}
