/*
 * Ways an ad can end, passed to the finish and close callbacks of AdListener.
 */
package mobi.oneway.export.enums;

public enum OnewayAdCloseType {
    COMPLETED, SKIPPED, ERROR
}
