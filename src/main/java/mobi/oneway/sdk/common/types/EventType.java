/*
 * Event names; name() returns each exactly as written, case included.
 */
package mobi.oneway.sdk.common.types;

public enum EventType {
    ready, start, click, finish, close, error, reward, ON_DEEPLINK
}
