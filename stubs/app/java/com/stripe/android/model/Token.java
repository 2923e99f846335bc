package com.stripe.android.model;

/**
 * Part of the Stripe SDK stand-in (see com.stripe.android.Stripe): a card token, used once.
 */
public class Token {
    private final String id;

    public Token(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
