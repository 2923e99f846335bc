package com.stripe.android;

import com.stripe.android.model.Token;

/**
 * Part of the Stripe SDK stand-in (see Stripe): the answer to createToken.
 */
public interface TokenCallback {
    void onError(Exception error);

    void onSuccess(Token token);
}
