package com.twilio.auth.internal.models.session;

/**
 * One authenticator app of the device (the server's _id) with its token.
 */
public class App {

    private String appId;
    private Token2 token;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Token2 getToken() {
        return token;
    }

    public void setToken(Token2 token) {
        this.token = token;
    }
}
