/*
 * Error kinds that AdListener callbacks receive in onSdkError, together with a message.
 */
package mobi.oneway.export.enums;

public enum OnewaySdkError {
    INITIALIZE_FAILED, INVALID_ARGUMENT, SHOW_ERROR, CAMPAIGN_NO_FILL, INTERNAL_ERROR
}
