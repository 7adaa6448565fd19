/*
 * Two constants telling whether a connection is up or down.
 */
package mobi.oneway.sdk.common.types;

public enum ConnectionState {
    CONNECTED, DISCONNECTED
}
