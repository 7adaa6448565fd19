/*
 * Seals and opens strings with AES-GCM, under a key derived on each call as the SHA-256 of the
 * publish id, a newline and the token. encrypt puts a fresh random 12-byte IV before the
 * ciphertext and Base64s the whole; decrypt splits those bytes apart again. encrypt takes the
 * token before the publish id and decrypt the reverse, but both pass them to cipher in the same
 * order.
 */
package mobi.oneway.sdk.common.util;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM keyed on the publish id and the token; the text is Base64 of the IV and the sealed bytes.
 */
public class CryptoUtils {

    private static final int IV_LENGTH = 12;

    public static String encrypt(String source, String token, String publishId) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        byte[] sealed = cipher(Cipher.ENCRYPT_MODE, publishId, token, iv).doFinal(source.getBytes(StandardCharsets.UTF_8));
        // Layout: 12 IV bytes, then the ciphertext with its 16-byte tag. A 5-byte UTF-8 text gives
        // 12 + 5 + 16 = 33 bytes before Base64.
        return Base64.encodeToString(ByteBuffer.allocate(IV_LENGTH + sealed.length).put(iv).put(sealed).array(), Base64.NO_WRAP);
    }

    public static String decrypt(String content, String publishId, String token) throws GeneralSecurityException {
        byte[] data = Base64.decode(content, Base64.NO_WRAP);
        byte[] iv = new byte[IV_LENGTH];
        // Decoded input shorter than 12 bytes throws here, from arraycopy.
        System.arraycopy(data, 0, iv, 0, IV_LENGTH);
        // doFinal checks the tag, so changed data or a wrong publish id or token throws
        // AEADBadTagException.
        byte[] plain = cipher(Cipher.DECRYPT_MODE, publishId, token, iv).doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        return new String(plain, StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String publishId, String token, byte[] iv) throws GeneralSecurityException {
        byte[] key = MessageDigest.getInstance("SHA-256").digest((publishId + "\n" + token).getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
