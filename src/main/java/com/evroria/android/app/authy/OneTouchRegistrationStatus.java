/*
 * Gives each one-touch registration status a fixed integer code, 0 through 4, read back through
 * getValue.
 */
package com.evroria.android.app.authy;

/**
 * One-touch registration status codes
 */
public enum OneTouchRegistrationStatus {
    UNKNOWN(0),
    NOT_REGISTERED(1),
    REGISTERED(2),
    REGISTERED_FOR_DIFFERENT_USER(3),
    REGISTERED_POSSIBLE(4);

    private final int value;

    OneTouchRegistrationStatus(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
