/*
 * Checks three kinds of key storage. A key pair stored under an alias survives new KeyPairManager
 * instances, and getStorageType reports 2 while the AndroidKeyStore provider is registered. After
 * the provider is removed, getStorageType reports 0 and the pair still persists. A token saved
 * through TokenReader can be read with a secret key from a fresh SecretKeyManager, and once that
 * key is cleared the token can no longer be read and is no longer stored.
 */
package com.zendetra.commonandroid.internal.crypto.storage;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.twilio.auth.internal.core.TokenReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.security.KeyPair;
import java.security.Security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(stubs.StubRunner.class)
@Config(application = Application.class)
public class KeyStorageTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void keyPairIsKeptInTheKeyStoreUntilCleared() throws Exception {
        // The first getKeyPair call creates the pair under this alias. Later managers over the
        // same context return it again.
        KeyPair pair = KeyPairManager.Builder.create(context).getKeyPair("AUTHY_keypair");

        KeyPairManager again = KeyPairManager.Builder.create(context);
        assertEquals(2, ConcreteKeyPairManager.getStorageType(context));
        assertEquals(pair.getPublic(), again.getKeyPair("AUTHY_keypair").getPublic());
        again.clearKeyPair("AUTHY_keypair");
        assertFalse(KeyPairManager.Builder.create(context).isKeyPairStored("AUTHY_keypair"));
    }

    @Test
    public void withoutKeyStoreKeyPairFallsBackToSoftwareKeys() throws Exception {
        // java.security.Security providers are JVM-wide, so every builder created after this call
        // sees no AndroidKeyStore.
        Security.removeProvider("AndroidKeyStore");
        KeyPair pair = KeyPairManager.Builder.create(context).getKeyPair("AUTHY_keypair");

        assertEquals(0, ConcreteKeyPairManager.getStorageType(context));
        assertEquals(pair.getPublic(), KeyPairManager.Builder.create(context).getKeyPair("AUTHY_keypair").getPublic());
    }

    @Test
    public void tokenIsReadWithTheStoredSecretKeyAndDroppedOnceTheKeyIsGone() throws Exception {
        KeyPairManager keyPairs = KeyPairManager.Builder.create(context);
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences preferences = context.getSharedPreferences("AUTHY", 0);
        SecretKeyManager secretKeys = SecretKeyManager.Builder.create(context, keyPairs);
        new TokenReader(preferences).putToken(secretKeys.getSecretKey(), "token");

        TokenReader reader = new TokenReader(preferences);
        // A second SecretKeyManager over the same key pairs yields a key that still reads the
        // token, so the secret key is stored rather than held per instance.
        assertEquals("token", reader.readToken(SecretKeyManager.Builder.create(context, keyPairs).getSecretKey()));
        secretKeys.clearSecretKey();
        // After clearSecretKey, readToken returns null and isTokenStored turns false, so the
        // failed read also drops the stored token.
        assertNull(reader.readToken(secretKeys.getSecretKey()));
        assertFalse(reader.isTokenStored());
    }
}
