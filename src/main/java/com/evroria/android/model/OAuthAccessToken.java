/*
 * Holds the four values of an OAuth token answer as text, each null until set; expiresIn stays a
 * string, so any arithmetic on it needs parsing by the caller.
 */
package com.evroria.android.model;

public class OAuthAccessToken {
    private String accessToken;
    private String expiresIn;
    private String refreshToken;
    private String xNcplAuth;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(String expiresIn) {
        this.expiresIn = expiresIn;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getXNcplAuth() {
        return xNcplAuth;
    }

    public void setXNcplAuth(String xNcplAuth) {
        this.xNcplAuth = xNcplAuth;
    }
}
