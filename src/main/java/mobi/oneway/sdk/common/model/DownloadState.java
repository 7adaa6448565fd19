/*
 * States passed to DownloadJob.Listener; DownloadJob itself sends only STARTED, PROGRESS,
 * COMPLETED, CANCELED and ERROR.
 */
package mobi.oneway.sdk.common.model;

public enum DownloadState {
    INIT, STARTED, PROGRESS, WAITING, PAUSED, ERROR, CANCELED, WARNED, COMPLETED
}
