/*
 * Supplies one symmetric key under a fixed alias, reading it from the M-style secret key store and
 * creating it on the first request.
 */
package com.zendetra.commonandroid.internal.crypto.storage;

import android.content.Context;

import java.security.Key;

class ConcreteSecretKeyManager implements SecretKeyManager {

    private static final String AUTHY_SECRET_KEY_ALIAS = "AUTHY_secret_key";
    private static final String AUTHY_SECRET_KEY_PREFS = "authy_sdk_secret_keys_prefs";
    private SecretKeyStorage secretKeyStorage;

    ConcreteSecretKeyManager(Context context, KeyPairManager keyPairManager) {
        secretKeyStorage = new SecretKeyStorageM();
    }

    @Override
    public Key getSecretKey() {
        // A null lookup triggers creation under the same alias; after clearSecretKey, the next
        // call creates a fresh key.
        Key secretKey = secretKeyStorage.getSecretKey(AUTHY_SECRET_KEY_ALIAS);
        if (null == secretKey) {
            secretKey = secretKeyStorage.createSecretKey(AUTHY_SECRET_KEY_ALIAS);
        }
        return secretKey;
    }

    @Override
    public void clearSecretKey() {
        secretKeyStorage.deleteSecretKey(AUTHY_SECRET_KEY_ALIAS);
    }
}
