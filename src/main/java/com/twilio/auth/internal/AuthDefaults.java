package com.twilio.auth.internal;

import okhttp3.logging.HttpLoggingInterceptor;

/**
 * A class containing default values for the library.
 */
public class AuthDefaults {

    /**
     * The log level the library will use by default.
     *
     * @see HttpLoggingInterceptor.Level
     */
    public static final HttpLoggingInterceptor.Level loggingLevel;
    public static final AuthEnvironment environment;

    static {
        // These are read once, when this class is initialized. Later reassignment of the source
        // fields does not reach these copies.
        loggingLevel = com.twilio.auth.AuthDefaults.logLevel;
        environment = com.twilio.auth.AuthDefaults.defaultEnvironment;
    }
}
