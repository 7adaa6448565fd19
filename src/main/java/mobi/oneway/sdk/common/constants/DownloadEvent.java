/*
 * Events of an APK download: start, error, finish and package parse.
 */
package mobi.oneway.sdk.common.constants;

public enum DownloadEvent {
    DOWNLOAD_APK_START, DOWNLOAD_APK_ERROR, DOWNLOAD_APK_FINISH, DOWNLOAD_PACKAGE_PARSE
}
