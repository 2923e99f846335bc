/*
 * Keeps RSA key pairs as Base64 text in preferences, in two entries per alias. createKeyPair
 * generates a pair and writes both halves, getKeyPair rebuilds them with a KeyFactory, and
 * deleteKeyPair and clearAll remove entries. Key generation or decoding errors surface as
 * TwilioException with code -1.
 */
package com.zendetra.commonandroid.internal.crypto.storage;

import android.content.SharedPreferences;
import android.util.Base64;

import com.zendetra.commonandroid.external.TwilioException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * Software fallback: an RSA-2048 pair made by the platform's provider and kept, PKCS#8 private and
 * X.509 public encodings in Base64, in the given (encrypted) preferences.
 */
class BasicKeyPairStorage implements KeyPairStorage {

    private static final String ALGORITHM = "RSA";
    private static final int KEY_SIZE = 2048;
    /**
     * For an alias such as "device", the entries are "device_private" and "device_public".
     */
    private static final String PRIVATE_SUFFIX = "_private";
    private static final String PUBLIC_SUFFIX = "_public";

    private final SharedPreferences preferences;

    BasicKeyPairStorage(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public KeyPair getKeyPair(String alias) {
        String privateKey = preferences.getString(alias + PRIVATE_SUFFIX, null);
        String publicKey = preferences.getString(alias + PUBLIC_SUFFIX, null);
        // Both halves must be present; if either entry is missing, the alias counts as not stored
        // and null is returned, as KeyPairStorage requires.
        if (privateKey == null || publicKey == null) {
            return null;
        }
        try {
            KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);
            // Decoding mirrors the writer: NO_WRAP Base64, X.509 for the public half and PKCS#8
            // for the private half, the formats getEncoded produced.
            return new KeyPair(
                    keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.NO_WRAP))),
                    keyFactory.generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.NO_WRAP))));
        } catch (GeneralSecurityException e) {
            throw new TwilioException(e, -1);
        }
    }

    @Override
    public KeyPair createKeyPair(String alias) throws TwilioException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(ALGORITHM);
            generator.initialize(KEY_SIZE);
            KeyPair keyPair = generator.generateKeyPair();
            // commit writes synchronously, so the pair is in preferences before it is returned;
            // calling this again for the same alias overwrites the earlier pair.
            preferences.edit()
                    .putString(alias + PRIVATE_SUFFIX, Base64.encodeToString(keyPair.getPrivate().getEncoded(), Base64.NO_WRAP))
                    .putString(alias + PUBLIC_SUFFIX, Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP))
                    .commit();
            return keyPair;
        } catch (GeneralSecurityException e) {
            throw new TwilioException(e, -1);
        }
    }

    @Override
    public void deleteKeyPair(String alias) {
        // Both entries of the alias go in one edit, so no half-pair is left behind.
        preferences.edit().remove(alias + PRIVATE_SUFFIX).remove(alias + PUBLIC_SUFFIX).commit();
    }

    /**
     * The preferences hold only this storage's pairs and the storage type, so all of it goes.
     */
    @Override
    public void clearAll() {
        preferences.edit().clear().commit();
    }
}
