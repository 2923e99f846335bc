package com.zendetra.commonandroid.internal.crypto.storage;

import android.content.Context;

import java.security.GeneralSecurityException;
import java.security.KeyPair;

/**
 * Keeps RSA key pairs by alias, creating a pair on first use.
 */
public interface KeyPairManager {

    KeyPair getKeyPair(String alias) throws GeneralSecurityException;

    boolean isKeyPairStored(String alias);

    void clearKeyPair(String alias);

    void clearAll();

    class Builder {

        public static KeyPairManager create(Context context) throws GeneralSecurityException {
            return new ConcreteKeyPairManager(context);
        }
    }
}
