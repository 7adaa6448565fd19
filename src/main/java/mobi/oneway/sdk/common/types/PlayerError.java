/*
 * Closed set of constants naming the kinds of player error.
 */
package mobi.oneway.sdk.common.types;

public enum PlayerError {
    VIDEOVIEW_NULL, API_LEVEL_ERROR
}
