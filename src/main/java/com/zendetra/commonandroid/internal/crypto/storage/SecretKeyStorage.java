package com.zendetra.commonandroid.internal.crypto.storage;

import java.security.Key;

interface SecretKeyStorage {

    /**
     * Returns null when no key is stored under the alias.
     */
    Key getSecretKey(String alias);

    Key createSecretKey(String alias);

    void deleteSecretKey(String alias);
}
