/*
 * Constants naming the ways a host resolve can fail.
 */
package mobi.oneway.sdk.common.types;

public enum ResolveError {
    INVALID_HOST, UNKNOWN_HOST, UNEXPECTED_EXCEPTION, TIMEOUT
}
