package com.zendetra.commonandroid.internal.util;

import com.zendetra.commonandroid.external.TwilioException;

public class ValidationUtils {

    private ValidationUtils() {
    }

    /**
     * Throws an invalid argument error (code -2) with the message when the value is null.
     */
    public static void throwIfNull(Object value, String message) {
        if (value == null) {
            throw new TwilioException(message, -2);
        }
    }

    public static void throwIfNull(Object value, TwilioException exception) {
        if (value == null) {
            throw exception;
        }
    }

    public static void throwIfFalse(boolean condition, TwilioException exception) {
        if (!condition) {
            throw exception;
        }
    }
}
