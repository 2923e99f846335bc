package com.zendetra.commonandroid.internal.crypto.storage;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zendetra.commonandroid.internal.crypto.AESCipher;

import java.security.Key;

/**
 * The access token, AES-GCM encrypted with the given key, in the library's preferences. A
 * token that can't be decrypted throws TwilioException -8 (AESCipher).
 */
public class TokenStorage {

    private static final String TOKEN = "AUTHY_token";
    /**
     * Where versions before the device database kept the master token.
     */
    private static final String MASTER_TOKEN = "AUTHY_master_token";

    private final SharedPreferences preferences;
    private final AESCipher cipher = new AESCipher();

    public TokenStorage(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public boolean isTokenStored() {
        return !TextUtils.isEmpty(preferences.getString(TOKEN, null));
    }

    /**
     * Returns null when no token is stored.
     */
    public String getToken(Key key) {
        return decrypt(key, TOKEN);
    }

    public void putToken(Key key, String token) {
        preferences.edit().putString(TOKEN, cipher.encrypt(key, token)).commit();
    }

    public void clear() {
        preferences.edit().remove(TOKEN).commit();
    }

    public String readMasterToken(Key key) {
        return decrypt(key, MASTER_TOKEN);
    }

    private String decrypt(Key key, String name) {
        String value = preferences.getString(name, null);
        return TextUtils.isEmpty(value) ? null : cipher.decrypt(key, value);
    }
}
