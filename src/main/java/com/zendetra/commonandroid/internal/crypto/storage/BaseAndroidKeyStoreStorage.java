/*
 * Gives the key store storages a loaded handle on the platform key store, and a delete that turns
 * each checked key store failure into a TwilioException with code -1.
 */
package com.zendetra.commonandroid.internal.crypto.storage;

import com.zendetra.commonandroid.external.TwilioException;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

/**
 * Storage in the device's key store ("AndroidKeyStore"); its failures surface as code -1.
 */
abstract class BaseAndroidKeyStoreStorage {

    protected KeyStore getKeyStore() throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The key store has to be loaded before any entry is read or deleted; AndroidKeyStore
        // takes no stream or password, so null is passed.
        keyStore.load(null);
        return keyStore;
    }

    protected void deleteKey(String alias) {
        try {
            getKeyStore().deleteEntry(alias);
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
            throw new TwilioException(e, -1);
        }
    }
}
