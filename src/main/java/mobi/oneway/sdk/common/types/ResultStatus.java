/*
 * Two constants telling whether a result completed or failed.
 */
package mobi.oneway.sdk.common.types;

public enum ResultStatus {
    COMPLETE, FAILED
}
