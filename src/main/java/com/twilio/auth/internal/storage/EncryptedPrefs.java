/*
 * Reads an encrypted string from shared preferences and decrypts it with a caller-supplied key,
 * using its own AESCipher instance.
 */
package com.twilio.auth.internal.storage;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zendetra.commonandroid.internal.crypto.AESCipher;

import java.security.Key;

public class EncryptedPrefs {

    private final SharedPreferences prefs;
    private final AESCipher cipher;

    public EncryptedPrefs(SharedPreferences prefs) {
        this.prefs = prefs;
        this.cipher = new AESCipher();
    }

    public String getDecryptedString(Key key, String prefsKey) {
        String secureValue = prefs.getString(prefsKey, "");
        // A missing or empty value returns null without calling the cipher.
        if (TextUtils.isEmpty(secureValue)) return null;
        return cipher.decrypt(key, secureValue);
    }
}
