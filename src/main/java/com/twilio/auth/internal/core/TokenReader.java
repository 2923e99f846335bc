/*
 * Reads the stored token with the given session key and returns null when nothing is stored. A
 * TwilioException with code -8 is logged and the stored data is cleared, and any other code is
 * rethrown.
 */
package com.twilio.auth.internal.core;

import android.content.SharedPreferences;
import android.util.Log;

import com.zendetra.commonandroid.external.TwilioException;
import com.zendetra.commonandroid.internal.crypto.storage.TokenStorage;

import java.security.Key;

public class TokenReader extends TokenStorage {

    public TokenReader(SharedPreferences sharedPrefs) {
        super(sharedPrefs);
    }

    public String readToken(Key sessionKey) {
        if (!isTokenStored()) return null;

        String token = null;
        try {
            token = getToken(sessionKey);
        } catch (TwilioException e) {
            // A token that can't be read is discarded; any other failure is passed on
            if (e.getCode() != -8) {
                throw e;
            }
            Log.e("TwilioAuth", e.getLocalizedMessage());
            // token is still null at this point, so the caller gets null after clear().
            clear();
        }
        return token;
    }
}
