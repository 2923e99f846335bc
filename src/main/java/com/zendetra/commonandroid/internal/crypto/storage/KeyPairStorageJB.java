/*
 * Stores RSA key pairs in the Android keystore by alias through the older KeyPairGeneratorSpec
 * API. getKeyPair rebuilds a pair from a private-key entry and its certificate, and createKeyPair
 * generates a new 2048-bit pair with a self-signed certificate. deleteKeyPair and clearAll remove
 * entries through the base-class helper deleteKey. The checked keystore and generation exceptions
 * caught here are rethrown wrapped with code -1. The manager swaps this backend for
 * KeyPairStorageM before handing out any pair.
 */
package com.zendetra.commonandroid.internal.crypto.storage;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;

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
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;

import javax.security.auth.x500.X500Principal;

/**
 * @deprecated Superseded by {@link KeyPairStorageM}; existing users of this storage are migrated to it.
 */
@Deprecated
public class KeyPairStorageJB extends BaseAndroidKeyStoreStorage implements KeyPairStorage {

    private static final String ALGORITHM = "RSA";
    private static final int KEY_SIZE = 2048;

    private static final String AUTHY_SDK_COMMON_NAME = "CN=AuthySDKKeyPair";
    private final Context context;

    KeyPairStorageJB(Context context) {
        // Keeps the application context, which the spec builder needs and which is not tied to the
        // lifetime of any activity passed in.
        this.context = context.getApplicationContext();
    }

    @Override
    public KeyPair getKeyPair(String alias) {
        KeyPair keyPair = null;
        try {
            // An absent alias yields null; an existing entry that is not a private-key entry is
            // turned into an error and thrown wrapped.
            if (getKeyStore().containsAlias(alias)) {
                KeyStore.Entry entry = getKeyStore().getEntry(alias, null);
                if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
                    throw new IOException("Invalid key entry");
                }
                KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) entry;
                // The entry holds only the private key and certificate, so the public key is taken
                // from the certificate.
                PublicKey publicKey = privateKeyEntry.getCertificate().getPublicKey();
                PrivateKey privateKey = privateKeyEntry.getPrivateKey();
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
            Calendar calendar = Calendar.getInstance();
            Date startDate = calendar.getTime();
            // The certificate runs from now to 100 years later; a pair created at some moment
            // expires at the same moment a century on.
            calendar.add(Calendar.YEAR, 100);
            Date endDate = calendar.getTime();

            KeyPairGeneratorSpec.Builder builder = new KeyPairGeneratorSpec.Builder(context)
                    .setAlias(alias)
                    .setStartDate(startDate)
                    .setEndDate(endDate)
                    .setSerialNumber(BigInteger.ONE)
                    .setSubject(new X500Principal(AUTHY_SDK_COMMON_NAME));
            builder.setKeySize(KEY_SIZE);
            KeyPairGeneratorSpec spec = builder.build();

            // Generating through the AndroidKeyStore provider places the new pair in the keystore
            // under the alias set in the spec.
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(ALGORITHM, "AndroidKeyStore");
            keyPairGenerator.initialize(spec);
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
            // Deletes every alias in the keystore whose entry is a private-key entry, whoever
            // created it; other entry types are kept.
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

}
