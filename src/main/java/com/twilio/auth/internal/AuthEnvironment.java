/*
 * Enumerates the two server environments, each carrying the base URL that getUrl returns.
 */
package com.twilio.auth.internal;

public enum AuthEnvironment {

    PROD("https://sdk-android.api.example"),
    STG("https://staging-2.api.example");

    private String url;

    AuthEnvironment(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
