/*
 * Stores RSA key pairs in the Android keystore by alias through KeyGenParameterSpec; it is the
 * backend the manager uses for new installs and moves JB users to. Lookup has two paths depending
 * on the OS level: up to Android 7.1 it reads the full private-key entry, and above that it
 * fetches the key and the certificate separately. Creation makes a 2048-bit pair allowed for
 * encrypt, decrypt and sign. Deletion and clearAll go through the base-class helper deleteKey, and
 * the checked exceptions caught here are rethrown wrapped with code -1.
 */
package com.zendetra.commonandroid.internal.crypto.storage;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.zendetra.commonandroid.external.TwilioException;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Enumeration;

import javax.security.auth.x500.X500Principal;

public class KeyPairStorageM extends BaseAndroidKeyStoreStorage implements KeyPairStorage {

    private static final int KEY_SIZE = 2048;

    private static final String AUTHY_SDK_COMMON_NAME = "CN=AuthySDKKeyPair";

    @Override
    public KeyPair getKeyPair(String alias) {
        KeyPair keyPair = null;
        try {
            if (getKeyStore().containsAlias(alias)) {
                // API levels up to and including 25 read the whole entry; from 26 the key and
                // certificate are fetched separately.
                if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                    return getKeyPairForPreOreoDevice(alias);
                }
                // A ClassCastException from a non-private key under this alias is not in the catch
                // list, so it reaches the caller unwrapped, where the manager's getKeyPair falls
                // back to the basic store.
                PrivateKey privateKey = (PrivateKey) getKeyStore().getKey(alias, null);
                // The public key comes from the self-signed certificate the keystore issued when
                // the pair was created.
                PublicKey publicKey = getKeyStore().getCertificate(alias).getPublicKey();
                keyPair = new KeyPair(publicKey, privateKey);
            }
        } catch (NoSuchAlgorithmException | UnrecoverableEntryException | KeyStoreException |
                CertificateException | IOException e) {
            throw new TwilioException(e, -1);
        }
        return keyPair;
    }

    @Override
    public KeyPair createKeyPair(String alias) throws TwilioException {
        try {
            // Purposes are OR-ed flags; the keystore allows the key only for the purposes listed
            // here.
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_SIGN);

            // Any later cipher or signature operation with this key must use these block mode,
            // digest and padding settings, or the keystore rejects it.
            KeyGenParameterSpec keyGenParameterSpec = builder
                    .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                    .setCertificateSubject(new X500Principal(AUTHY_SDK_COMMON_NAME))
                    .setKeySize(KEY_SIZE)
                    .setCertificateSerialNumber(BigInteger.ONE)
                    .build();

            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            keyPairGenerator.initialize(keyGenParameterSpec);
            return keyPairGenerator.generateKeyPair();
        } catch (NoSuchProviderException | NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
            throw new TwilioException(e, -1);
        }
    }

    @Override
    public void deleteKeyPair(String alias) {
        deleteKey(alias);
    }

    @Override
    public void clearAll() {
        try {
            // As in the JB store, this removes every private-key entry in the keystore, while
            // other entry types are left alone.
            Enumeration<String> aliasesEnum = getKeyStore().aliases();
            while (aliasesEnum.hasMoreElements()) {
                String alias = aliasesEnum.nextElement();
                if (getKeyStore().getEntry(alias, null) instanceof KeyStore.PrivateKeyEntry) {
                    deleteKey(alias);
                }
            }
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException |
                UnrecoverableEntryException e) {
            throw new TwilioException(e, -1);
        }
    }

    /**
     * Reads the whole private-key entry in one call; a non-private-key entry is reported as an
     * IOException, which getKeyPair wraps.
     */
    private KeyPair getKeyPairForPreOreoDevice(String alias) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, UnrecoverableEntryException {
        KeyStore.Entry entry = getKeyStore().getEntry(alias, null);
        if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
            throw new IOException("Invalid key entry");
        }
        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) entry;
        PublicKey publicKey = privateKeyEntry.getCertificate().getPublicKey();
        PrivateKey privateKey = privateKeyEntry.getPrivateKey();
        return new KeyPair(publicKey, privateKey);
    }

}
