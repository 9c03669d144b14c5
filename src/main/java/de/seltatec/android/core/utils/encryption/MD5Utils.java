package de.seltatec.android.core.utils.encryption;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 checksums as used for the web service requests.
 */
public class MD5Utils {

    /**
     * Returns the MD5 digest of the UTF-8 bytes of the text as 32 lower-case hex digits.
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // every Java runtime has MD5
            throw new IllegalStateException(e);
        }
    }
}
