/*
 * Kinds of error for the common API; JSON_ERROR is its only value.
 */
package mobi.oneway.sdk.common.api;

public enum ErrorCode {
    JSON_ERROR
}
