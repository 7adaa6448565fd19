/*
 * Turns text into its 64-character hex SHA-256 digest.
 */
package mobi.oneway.sdk.common.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import mobi.oneway.sdk.common.SdkContextHolder;

public class HashUtils {

    /**
     * SHA-256 of the text's UTF-8 bytes, in lower-case hex.
     */
    public static String hash(String source) throws UnsupportedEncodingException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(source.getBytes(SdkContextHolder.CHARSET_NAME));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps the leading zero: byte 0x0a gives "0a", and a negative byte such as
                // -1 gives "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected; it is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }
}
