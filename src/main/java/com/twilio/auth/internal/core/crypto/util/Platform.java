/*
 * Reads the system line separator once, when the class loads, and keeps it for PemWriter.
 */
package com.twilio.auth.internal.core.crypto.util;

import java.security.AccessController;
import java.security.PrivilegedAction;

public final class Platform {

    private static String LINE_SEPARATOR;

    static {
        // If reading the property throws, the %n format is tried and then a plain newline. An
        // unset property returns null without throwing, and PemWriter covers that case with its
        // own fallback.
        try {
            LINE_SEPARATOR = (String) AccessController.doPrivileged(new PrivilegedAction() {
                @Override
                public Object run() {
                    return readLineSeparator();
                }

                public String readLineSeparator() {
                    return System.getProperty("line.separator");
                }
            });

        } catch (Exception e) {

            // fall back when the system property can't be read

            try {
                LINE_SEPARATOR = String.format("%n");
            } catch (Exception e1) {
                LINE_SEPARATOR = "\n";
            }
        }
    }

    public static String lineSeparator() {
        return LINE_SEPARATOR;
    }
}
