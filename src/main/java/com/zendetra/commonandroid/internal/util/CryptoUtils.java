/*
 * Encodes bytes as one-line standard Base64 text using the platform Base64 class.
 */
package com.zendetra.commonandroid.internal.util;

import android.util.Base64;

public class CryptoUtils {

    private CryptoUtils() {
    }

    /**
     * Standard Base64 without line breaks.
     */
    public static String toBase64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
