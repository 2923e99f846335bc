package com.evroria.android.util;

import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Build switches, set to their release values.
 */
public final class Config {
    /** Debug-only server switching (x-bsb-env header, logo dialog, lenient login WebView SSL). */
    public static final boolean SERVER_SWITCH_ENABLED = false;
    public static final HttpLoggingInterceptor.Level LOGGING_LEVEL = HttpLoggingInterceptor.Level.NONE;

    private Config() {
    }
}
