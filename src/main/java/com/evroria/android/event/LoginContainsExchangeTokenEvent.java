/*
 * Pairs an exchange token with a username. Both fields are final and set once in the constructor,
 * so the event cannot change after it is posted.
 */
package com.evroria.android.event;

public class LoginContainsExchangeTokenEvent {

    private final String exchangeToken;
    private final String username;

    public LoginContainsExchangeTokenEvent(String exchangeToken, String username) {
        this.exchangeToken = exchangeToken;
        this.username = username;
    }

    public String getExchangeToken() {
        return exchangeToken;
    }

    public String getUsername() {
        return username;
    }

}
