package com.evroria.android.app.checkout;

/**
 * Text helpers for the card entry field.
 */
public class StringHelper {

    /**
     * Keeps only the digits: "4242 4242" gives "42424242", and null gives "".
     */
    public static String getDigitsOnlyString(String text) {
        StringBuilder digits = new StringBuilder();
        if (text != null) {
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c >= '0' && c <= '9') {
                    digits.append(c);
                }
            }
        }
        return digits.toString();
    }
}
