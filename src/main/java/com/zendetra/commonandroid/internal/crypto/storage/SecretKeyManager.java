package com.zendetra.commonandroid.internal.crypto.storage;

import android.content.Context;

import java.security.Key;

/**
 * Keeps the library's AES key, creating it on first use.
 */
public interface SecretKeyManager {

    Key getSecretKey();

    void clearSecretKey();

    class Builder {

        public static SecretKeyManager create(Context context, KeyPairManager keyPairManager) {
            return new ConcreteSecretKeyManager(context, keyPairManager);
        }
    }
}
