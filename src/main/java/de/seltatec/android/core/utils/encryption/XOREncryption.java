package de.seltatec.android.core.utils.encryption;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Hides text with an XOR over the characters and a key of the app's own.
 * <ul>
 * <li>encryptDecrypt XORs each character of the text with the key character at the same
 * position (the key repeats). Applying it twice gives the text back.</li>
 * <li>encrypt turns plain text into the form of the raw settings file: encryptDecrypt, then the
 * UTF-8 bytes of the result as Base64. decrypt reverses it.</li>
 * </ul>
 * The key characters lie in U+00A0..U+00FF, so printable ASCII text becomes printable Latin-1
 * characters and stays storable in the preferences.
 */
public class XOREncryption {

    private static final String KEY = "\u00a7\u00d8\u00e6\u00b5\u00f0\u00c9\u00ab\u00fe\u00d3\u00e1\u00bf\u00c4\u00f7\u00a9\u00dd\u00b2";

    /**
     * XORs every character with the key; the same call encrypts and decrypts.
     */
    public static String encryptDecrypt(String text) {
        char[] result = new char[text.length()];
        for (int i = 0; i < text.length(); i++) {
            result[i] = (char) (text.charAt(i) ^ KEY.charAt(i % KEY.length()));
        }
        return new String(result);
    }

    /**
     * Encodes plain text (for example the JSON settings) into the Base64 form read by decrypt.
     */
    public static String encrypt(String text) {
        return Base64.encodeToString(encryptDecrypt(text).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Decodes text produced by encrypt. Line breaks in the Base64 text are ignored.
     */
    public static String decrypt(String text) {
        return encryptDecrypt(new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8));
    }
}
