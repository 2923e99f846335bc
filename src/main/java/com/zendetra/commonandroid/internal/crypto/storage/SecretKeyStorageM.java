package com.zendetra.commonandroid.internal.crypto.storage;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.zendetra.commonandroid.external.TwilioException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.KeyGenerator;

/**
 * An AES-256 key for AES/GCM/NoPadding kept in the key store. Randomized encryption stays
 * required, so the cipher picks the IV on encrypt (AESCipher), and no user authentication is
 * asked, since the key is used from background threads.
 */
class SecretKeyStorageM extends BaseAndroidKeyStoreStorage implements SecretKeyStorage {

    private static final int KEY_SIZE = 256;

    @Override
    public Key getSecretKey(String alias) {
        try {
            return getKeyStore().getKey(alias, null);
        } catch (GeneralSecurityException | IOException e) {
            throw new TwilioException(e, -1);
        }
    }

    @Override
    public Key createSecretKey(String alias) {
        try {
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(KEY_SIZE)
                    .build();
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            keyGenerator.init(spec);
            return keyGenerator.generateKey();
        } catch (GeneralSecurityException e) {
            throw new TwilioException(e, -1);
        }
    }

    @Override
    public void deleteSecretKey(String alias) {
        deleteKey(alias);
    }
}
