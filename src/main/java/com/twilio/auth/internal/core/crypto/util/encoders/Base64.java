/*
 * Encodes bytes to Base64 through one shared Base64Encoder and wraps any failure in the unchecked
 * EncoderException.
 */
package com.twilio.auth.internal.core.crypto.util.encoders;

import java.io.ByteArrayOutputStream;

public class Base64 {
    private static final Encoder ENCODER = new Base64Encoder();

    public static byte[] encode(byte[] data) {
        return encode(data, 0, data.length);
    }

    public static byte[] encode(byte[] data, int off, int length) {
        // Exact size of padded Base64 output: 4 input bytes give ((4+2)/3)*4 = 8.
        int len = ((length + 2) / 3) * 4;
        ByteArrayOutputStream bOut = new ByteArrayOutputStream(len);

        try {
            ENCODER.encode(data, off, length, bOut);
        } catch (Exception e) {
            throw new EncoderException("exception encoding base64 string: " + e.getMessage(), e);
        }

        return bOut.toByteArray();
    }
}
