/*
 * Hashes text with SHA-256 and returns the 32-byte digest as 64 lowercase hex characters.
 */
package com.zendetra.commonandroid.internal.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HexEncoder {

    private HexEncoder() {
    }

    /**
     * Lowercase hex of the SHA-256 of the UTF-8 text.
     */
    public static String computeHash(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // Masking with 0xFF turns a negative byte such as -1 into 255, printed as "ff";
                // %02x pads 10 to "0a".
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
