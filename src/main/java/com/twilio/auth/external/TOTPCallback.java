package com.twilio.auth.external;

/**
 * Receives the outcome of TwilioAuth.getTOTP; onTOTPReceived may be called again once a sync
 * gives a newer code.
 */
public interface TOTPCallback {

    void onTOTPReceived(String totp);

    void onTOTPError(Exception exception);
}
