package com.zendetra.commonandroid.internal.crypto.storage;

import com.zendetra.commonandroid.external.TwilioException;

import java.security.KeyPair;

interface KeyPairStorage {

    /**
     * Returns null when no pair is stored under the alias.
     */
    KeyPair getKeyPair(String alias);

    KeyPair createKeyPair(String alias) throws TwilioException;

    void deleteKeyPair(String alias);

    void clearAll();
}
