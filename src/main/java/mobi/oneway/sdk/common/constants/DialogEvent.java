/*
 * Events for the download confirmation dialog being shown or closed.
 */
package mobi.oneway.sdk.common.constants;

public enum DialogEvent {
    DOWNLOAD_CONFIRM_SHOWN, DOWNLOAD_CONFIRM_CLOSED
}
