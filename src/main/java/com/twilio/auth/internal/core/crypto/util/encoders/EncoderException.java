/*
 * Unchecked encoding failure that keeps its cause in its own field and returns it from getCause.
 */
package com.twilio.auth.internal.core.crypto.util.encoders;

public class EncoderException extends IllegalStateException {
    private Throwable  cause;

    EncoderException(String msg, Throwable cause) {
        super(msg);

        this.cause = cause;
    }

    public Throwable getCause() {
        return cause;
    }
}
