/*
 * Supplies fixed startup defaults: HTTP logging is off and the environment is PROD, which the
 * TwilioAuth constructor then adopts.
 */
package com.twilio.auth;

import com.twilio.auth.internal.AuthEnvironment;

import okhttp3.logging.HttpLoggingInterceptor;

public final class AuthDefaults {
    public static final HttpLoggingInterceptor.Level logLevel;
    public static final AuthEnvironment defaultEnvironment;

    static {
        logLevel = HttpLoggingInterceptor.Level.NONE;
        defaultEnvironment = AuthEnvironment.PROD;
    }
}
