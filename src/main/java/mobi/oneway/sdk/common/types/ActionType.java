/*
 * Names the kinds of action as a closed set of constants.
 */
package mobi.oneway.sdk.common.types;

public enum ActionType {
    HTTP, UNIT, BUFFER, NETWORK, PLAYER, RESOLVE, BROADCAST
}
