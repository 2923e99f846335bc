package com.zendetra.commonandroid.external;

/**
 * The library's one error type. Codes: -1 key store, -2 invalid argument, -3 not registered,
 * -4 device deleted on the server, -5 request, network or server error, -6 request
 * serialization, -7 database, -8 encryption, decryption or signing, -10 OTP crypto, -12 clock out
 * of sync.
 */
public class TwilioException extends RuntimeException {

    private final int code;

    public TwilioException(String message, int code) {
        super(message);
        this.code = code;
    }

    public TwilioException(Throwable cause, int code) {
        super(cause);
        this.code = code;
    }

    public static TwilioException error(String message, int code) {
        return new TwilioException(message, code);
    }

    public int getCode() {
        return code;
    }

    public boolean isDeviceDeleted() {
        return code == -4;
    }

    public boolean isConnectionError() {
        return code == -5;
    }

    /**
     * The text to show: the server's message where it sent one, never null.
     */
    public String getBody() {
        return String.valueOf(getMessage());
    }
}
