/*
 * A request's outcome, which is either COMPLETE or FAILED.
 */
package mobi.oneway.sdk.common.api;

public enum RequestStatus {
    COMPLETE, FAILED
}
