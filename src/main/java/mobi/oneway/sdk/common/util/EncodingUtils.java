/*
 * encode reads the bytes in SdkContextHolder.CHARSET_NAME, while decode always uses UTF-8. Both
 * use NO_WRAP, so the text has no line breaks.
 */
package mobi.oneway.sdk.common.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import mobi.oneway.sdk.common.SdkContextHolder;

/**
 * Base64 of the text's UTF-8 bytes, and back.
 */
public class EncodingUtils {

    public static String encode(String source) throws UnsupportedEncodingException {
        // Getting bytes by charset name can throw UnsupportedEncodingException, hence the throws
        // clause.
        return Base64.encodeToString(source.getBytes(SdkContextHolder.CHARSET_NAME), Base64.NO_WRAP);
    }

    public static String decode(String content) {
        return new String(Base64.decode(content, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}
