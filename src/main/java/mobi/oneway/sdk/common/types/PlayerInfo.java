/*
 * Constants naming the player notices, from plain info to error.
 */
package mobi.oneway.sdk.common.types;

public enum PlayerInfo {
    INFO, PREPARED, PROGRESS, COMPLETED, ERROR
}
