/*
 * Result codes for the common API; MAPPING_HEADERS_FAILED is its only value.
 */
package mobi.oneway.sdk.common.api;

public enum ResultCode {
    MAPPING_HEADERS_FAILED
}
