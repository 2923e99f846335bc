/*
 * Chooses which key-pair storage backend to use, remembers that choice in encrypted preferences,
 * and hands out key pairs by alias, creating them on first request. The constructor opens the
 * preferences and then picks the backend from the saved type code: 1 gives the JB store, 2 the M
 * store, and any other int the basic store. When no code is saved or the value is not an int, it
 * falls back to the M store. Each getKeyPair call first swaps a JB backend for an M backend, then
 * reads or creates the pair and writes the current backend's code back. The backend field is
 * mutable state that getKeyPair can replace, so later calls to the other methods use whichever
 * backend it last chose.
 */
package com.zendetra.commonandroid.internal.crypto.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import com.securepreferences.SecurePreferences;
import com.tozny.crypto.android.AesCbcWithIntegrity;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyPair;

public class ConcreteKeyPairManager implements KeyPairManager {

    /**
     * Iteration count for deriving the preference master key; a different count derives a
     * different key, so values written earlier would no longer decrypt.
     */
    private static final int KEY_ITERATION_COUNT = 1000;
    private static final String AUTHY_PREFS = "authy_sdk";
    /**
     * Preference key for the backend type code, written by saveStorageType and read by
     * getPreferredStorage and getStorageType.
     */
    protected static final String CURRENT_STORAGE = "current_storage";

    /**
     * Set in the constructor and replaced inside getKeyPair on migration or fallback.
     */
    protected KeyPairStorage keyPairStorage;

    protected SharedPreferences sharedPreferences;

    public ConcreteKeyPairManager(Context context) throws GeneralSecurityException {
        this.sharedPreferences = getSharedPreferences(context);
        // The preferences must be opened first because the backend choice reads the saved type
        // code from them.
        this.keyPairStorage = getPreferredStorage(context, sharedPreferences);
    }

    /**
     * Checks which type of storage is currently being used.
     * The preferences are encrypted with a masterKey derived from the package name and the device's Android ID.
     *
     *
     * @return -1 if no storage type has been saved yet,
     * 0 if the storage is BasicKeyPairStorage
     * 1 if the storage is KeyPairStorageJB
     * 2 if the storage is KeyPairStorageM
     * @throws GeneralSecurityException if something goes wrong
     */
    public static int getStorageType(Context context) throws GeneralSecurityException {
        // Opens its own encrypted preferences with the same derived key, so the type can be read
        // without building a manager.
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        return sharedPreferences.getInt(CURRENT_STORAGE, -1);
    }

    private static SharedPreferences getSharedPreferences(Context context) throws GeneralSecurityException {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String base64AndroidId = Base64.encodeToString(androidId.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
        // The same package name and device ID always derive the same key, so every instance opened
        // this way reads the same stored values.
        AesCbcWithIntegrity.SecretKeys masterKey = AesCbcWithIntegrity.generateKeyFromPassword(context.getPackageName(), base64AndroidId, KEY_ITERATION_COUNT);
        return new SecurePreferences(context, masterKey, AUTHY_PREFS);
    }

    @Override
    public KeyPair getKeyPair(String alias) {
        try {
            return getKeyPairFromStorage(alias);
        } catch (Exception e) {
            // Assume that something went wrong with the preferred storage, fallback to BasicKeyPairStorage
            keyPairStorage = new BasicKeyPairStorage(sharedPreferences);
            // If this retry on the basic store also throws, the exception reaches the caller; if
            // it succeeds, saveStorageType records code 0, so later managers start on the basic
            // store.
            return getKeyPairFromStorage(alias);
        }
    }

    @Override
    public boolean isKeyPairStored(String alias) {
        // Reads the current backend directly, with no migration or creation, so a missing alias
        // just returns false.
        return keyPairStorage.getKeyPair(alias) != null;
    }

    @Override
    public void clearKeyPair(String alias) {
        keyPairStorage.deleteKeyPair(alias);
    }

    @Override
    public void clearAll() {
        keyPairStorage.clearAll();
    }

    private KeyPairStorage getPreferredStorage(Context context, SharedPreferences sharedPreferences) {
        KeyPairStorage storage;
        if (sharedPreferences.contains(CURRENT_STORAGE)) {
            try {
                int storageType = sharedPreferences.getInt(CURRENT_STORAGE, -1);
                switch (storageType) {
                    case 1:
                        storage = new KeyPairStorageJB(context);
                        break;
                    case 2:
                        storage = new KeyPairStorageM();
                        break;
                    default:
                        storage = new BasicKeyPairStorage(sharedPreferences);
                }
            } catch (ClassCastException e) {
                storage = getDefaultStorage(sharedPreferences);
            }
        } else {
            storage = getDefaultStorage(sharedPreferences);
        }
        return storage;
    }

    /**
     * New installs and unreadable type codes start on the M store.
     */
    private KeyPairStorage getDefaultStorage(SharedPreferences sharedPreferences) {
        return new KeyPairStorageM();
    }

    private void saveStorageType(SharedPreferences sharedPreferences) {
        // Code 0 covers the basic store and any backend that is neither M nor JB.
        int type = 0;
        if (keyPairStorage instanceof KeyPairStorageM) {
            type = 2;
        } else if (keyPairStorage instanceof KeyPairStorageJB) {
            type = 1;
        }
        sharedPreferences.edit().putInt(CURRENT_STORAGE, type).apply();
    }

    /**
     * Example: saved code 1 gives a JB backend; the first call swaps in the M store, looks up the
     * alias there, creates the pair if it is absent, and saves code 2 so the next manager starts
     * on M.
     */
    private KeyPair getKeyPairFromStorage(String alias) {
        if (keyPairStorage instanceof KeyPairStorageJB) {
            // Switch from the deprecated KeyPairStorageJB to KeyPairStorageM
            migrateKeyPairStorage((KeyPairStorageJB) keyPairStorage);
        }

        KeyPair keyPair = keyPairStorage.getKeyPair(alias);
        if (null == keyPair) {
            keyPair = keyPairStorage.createKeyPair(alias);
        }
        saveStorageType(sharedPreferences);
        return keyPair;
    }

    /**
     * Replaces the current KeyPairStorageJB with a KeyPairStorageM
     *
     * @param currentKeyStore current storage that will be replaced
     */
    private void migrateKeyPairStorage(KeyPairStorageJB currentKeyStore) {
        // Only the field is replaced and no entries are copied, so the next lookup for an alias
        // goes to the M store.
        keyPairStorage = new KeyPairStorageM();
    }

}
