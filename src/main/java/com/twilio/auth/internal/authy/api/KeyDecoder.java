/*
 * Produces the API key string that ApiClient hands to ApiKeyInterceptor. It turns a hex literal
 * into characters, encodes them as UTF-8 and XORs the bytes with a short repeating key.
 */
package com.twilio.auth.internal.authy.api;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class KeyDecoder {


    public KeyDecoder(){}

    /**
     * XORs in place and returns the same array. Byte i uses key byte i % ckey.length, so with a
     * 3-byte key, byte 4 uses key byte 1. An empty ckey with non-empty input throws
     * ArithmeticException.
     */
    static byte[] xorBytes(byte[] encodedBytes, byte[] ckey){
        for (int i = 0; i < encodedBytes.length; i++){
            int charIndex = i % ckey.length;

            encodedBytes[i] = (byte) (encodedBytes[i] ^ ckey[charIndex]);
        }

        return encodedBytes;
    }

    /**
     * Each two-digit pair becomes one char, and a trailing odd digit is ignored. In getKey, any
     * char above 0x7F encodes as two UTF-8 bytes.
     */
    static String hexToString(String hexString) {
        StringBuilder output = new StringBuilder();
        for (int i=0; i < hexString.length() - 1; i += 2 ) {
            String hex = hexString.substring(i, i + 2);
            output.append((char)Integer.parseInt(hex, 16));
        }
        return output.toString();
    }

    String getKey(){
        try {
            byte[] encoded = hexToString("1372151224454a224018231c1e70414d78404a751c1978401a70451e71471376").getBytes("UTF-8");
            byte[] key = "+@$".getBytes("UTF-8");
            byte[] decodedBytes = xorBytes(encoded, key);
            return new String(decodedBytes, Charset.forName("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
