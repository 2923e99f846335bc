/*
 * IOException for PEM handling that can carry a cause; with the message-only constructor, getCause
 * returns null.
 */
package com.twilio.auth.internal.core.crypto.pem;

import java.io.IOException;

public class PemException extends IOException {

    private Throwable cause;

    public PemException(String message, Throwable cause) {
        super(message);
        this.cause = cause;
    }

    public PemException(String message) {
        super(message);
    }

    @Override
    public Throwable getCause() {
        return cause;
    }
}
