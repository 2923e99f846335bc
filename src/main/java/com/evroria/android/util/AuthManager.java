/*
 * Keeps the signed-in session and OneTouch registration state in one lazily built
 * SharedPreferences instance that every public method reaches through getPrefs. The first call
 * tries to open an encrypted store keyed by an AES-256-GCM master key, copies any values left in
 * the plain OAUTH_PREFS file into it, and caches it in securePrefs. If that fails, the user is
 * logged out and the plain OAUTH_PREFS file is cached as the store instead. logout deletes both
 * files and drops the cache, so the next call builds the store again.
 */
package com.evroria.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Event;
import com.bugsnag.android.OnErrorCallback;
import com.bugsnag.android.Severity;
import com.evroria.android.app.authy.OneTouchRegistrationStatus;
import com.evroria.android.model.OAuthAccessToken;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public final class AuthManager {

    /**
     * Key names inside the store; the plain file uses the same names, so migration copies keys
     * unchanged.
     */
    private static final String ACCESS_TOKEN = "ACCESS_TOKEN";
    private static final String X_NCPL_AUTH = "x-ncpl-auth";
    private static final String REFRESH_TOKEN = "REFRESH_TOKEN";
    private static final String EXPIRES_IN = "EXPIRES_IN";
    private static final String TIMESTAMP = "TIMESTAMP";
    private static final String USERNAME = "USERNAME";
    private static final String ONE_TOUCH_STATUS = "oneTouchStatus";
    private static final String ONE_TOUCH_DEVICE_ID = "oneTouchDeviceID";
    private static final String ONE_TOUCH_DEVICE_STATUS = "oneTouchDeviceStatus";
    private static final String ONE_TOUCH_DEVICE_APPROVED = "oneTouchDeviceApproved";
    private static final String ONE_TOUCH_REGISTRATION_CONFIRMED = "oneTouchRegistrationConfirmed";
    /**
     * Plain preferences file, read during migration and used as the store when encryption fails.
     */
    private static final String OAUTH_PREFS = "OAUTH_PREFS";
    /**
     * Encrypted preferences file name; logout deletes the file by this name.
     */
    private static final String SECURE_PREFS = "secure_oauth_prefs";

    /**
     * Cached store shared by all methods; null until the first getPrefs call and again after each
     * logout.
     */
    private static SharedPreferences securePrefs;
    /**
     * Set after an initialization failure and cleared only by a later success, so a run of
     * failures sends a single Bugsnag report.
     */
    private static boolean usingFallback = false;

    /**
     * Synchronized so two threads cannot both build the store or both migrate at once. Once
     * securePrefs is set it is returned as is, whether it is the encrypted store or the plain
     * fallback.
     */
    private static synchronized SharedPreferences getPrefs(Context context) {
        if (securePrefs == null) {
            try {
                MasterKey masterKey = new MasterKey.Builder(context)
                        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                        .build();

                securePrefs = EncryptedSharedPreferences.create(
                        context,
                        SECURE_PREFS,
                        masterKey,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                );

                // Runs after securePrefs is assigned, so a migration failure still reaches the
                // catch below with securePrefs non-null, and forceLogout then clears it.
                migrateIfNeeded(context, securePrefs);

                usingFallback = false;

            } catch (GeneralSecurityException | IOException | RuntimeException e) {
                Log.e("AuthManager", "⚠ Failed to initialize EncryptedSharedPreferences. For security reasons, logging out user.", e);
                // Only the first failure is reported; later failures after a logout just log while
                // usingFallback stays true.
                if (!usingFallback) {
                    Bugsnag.notify(e, event -> {
                        event.setSeverity(Severity.WARNING);
                        return true;
                    });
                }

                usingFallback = true;
                // Must run before the assignment below: logout deletes the encrypted file, empties
                // the plain file and resets securePrefs to null, so the fallback starts empty.
                forceLogout(context);
                // The plain file stays the store until the next logout, so values written
                // meanwhile are kept unencrypted.
                securePrefs = context.getSharedPreferences(OAUTH_PREFS, Context.MODE_PRIVATE);
            }
        }
        return securePrefs;
    }

    /**
     * Copies each String, Boolean, Integer, Long and Float value from the plain file into the
     * encrypted store, then clears the plain file. An empty plain file is left untouched, so the
     * copy happens only while leftover data exists.
     */
    private static void migrateIfNeeded(Context context, SharedPreferences securePrefs) {
        SharedPreferences oldPrefs = context.getSharedPreferences(OAUTH_PREFS, Context.MODE_PRIVATE);
        if (!oldPrefs.getAll().isEmpty()) {
            SharedPreferences.Editor editor = securePrefs.edit();
            for (String key : oldPrefs.getAll().keySet()) {
                Object value = oldPrefs.getAll().get(key);
                if (value instanceof String) {
                    editor.putString(key, (String) value);
                } else if (value instanceof Boolean) {
                    editor.putBoolean(key, (Boolean) value);
                } else if (value instanceof Integer) {
                    editor.putInt(key, (Integer) value);
                } else if (value instanceof Long) {
                    editor.putLong(key, (Long) value);
                } else if (value instanceof Float) {
                    editor.putFloat(key, (Float) value);
                }
            }
            // The encrypted edit is applied before the plain file is cleared, so the values are
            // never absent from both stores.
            editor.apply();
            oldPrefs.edit().clear().apply();
            Log.i("AuthManager", "Migration to EncryptedSharedPreferences completed");
        }
    }

    /**
     * Writes all token fields and the username in one edit, and records the current wall-clock
     * time in milliseconds under TIMESTAMP.
     */
    public static void setOAuthTokens(Context context, OAuthAccessToken oAuthAccessToken, String username) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString(ACCESS_TOKEN, oAuthAccessToken.getAccessToken());
        editor.putString(X_NCPL_AUTH, oAuthAccessToken.getXNcplAuth());
        editor.putString(REFRESH_TOKEN, oAuthAccessToken.getRefreshToken());
        editor.putString(EXPIRES_IN, oAuthAccessToken.getExpiresIn());
        editor.putLong(TIMESTAMP, System.currentTimeMillis());
        editor.putString(USERNAME, username);
        editor.apply();
    }

    /**
     * Same as the overload above but leaves any stored username unchanged.
     */
    public static void setOAuthTokens(Context context, OAuthAccessToken oAuthAccessToken) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString(ACCESS_TOKEN, oAuthAccessToken.getAccessToken());
        editor.putString(X_NCPL_AUTH, oAuthAccessToken.getXNcplAuth());
        editor.putString(REFRESH_TOKEN, oAuthAccessToken.getRefreshToken());
        editor.putString(EXPIRES_IN, oAuthAccessToken.getExpiresIn());
        editor.putLong(TIMESTAMP, System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Returns null when no token is stored, as right after logout or a switch to the fallback.
     */
    public static String getAccessToken(Context context) {
        return getPrefs(context).getString(ACCESS_TOKEN, null);
    }

    public static String getXNcplAuth(Context context) {
        return getPrefs(context).getString(X_NCPL_AUTH, null);
    }

    public static String getRefreshToken(Context context) {
        return getPrefs(context).getString(REFRESH_TOKEN, null);
    }

    /**
     * Parses EXPIRES_IN as an absolute GMT time in MM/dd/yyyy HH:mm:ss form and returns true only
     * when that moment has passed. A missing value or one that fails to parse returns false, so
     * such a token counts as not expired.
     */
    public static boolean isAccessTokenExpired(Context context) {
        String expiresIn = getPrefs(context).getString(EXPIRES_IN, null);
        if (expiresIn != null) {
            try {
                // A new formatter per call, since SimpleDateFormat keeps parse state and is not
                // thread-safe.
                DateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
                Date date = formatter.parse(expiresIn);
                return date != null && date.before(new Date());
            } catch (Exception e) {
                Log.e("AuthManager", "Date parsing error: " + e);
            }
        }
        return false;
    }

    public static void setUsername(Context context, String username) {
        // Also sets the username as the user id on Bugsnag error reports.
        Bugsnag.setUser(username, null, null);
        getPrefs(context).edit().putString(USERNAME, username).apply();
    }

    public static String getUsername(Context context) {
        return getPrefs(context).getString(USERNAME, null);
    }

    /**
     * True only when all three tokens are present; expiry is not checked here.
     */
    public static boolean isLoggedIn(Context context) {
        SharedPreferences prefs = getPrefs(context);
        return prefs.getString(ACCESS_TOKEN, null) != null &&
                prefs.getString(REFRESH_TOKEN, null) != null &&
                prefs.getString(X_NCPL_AUTH, null) != null;
    }

    private static void forceLogout(Context context) {
        logout(context);
        Log.w("AuthManager", "✅ User forcibly logged out due to EncryptedSharedPreferences failure");
    }

    /**
     * Deletes the encrypted file, empties the plain file, then clears and drops the cached store.
     * Each file step catches its own exception, so one failing does not stop the rest. OneTouch
     * values live in the same store and are removed too.
     */
    public static void logout(Context context) {
        try {
            // deleteSharedPreferences exists only from API 24, so older versions remove the XML
            // file directly from the app's shared_prefs directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Android 7.0+
                context.deleteSharedPreferences(SECURE_PREFS);
            } else {
                // Android 6.0 (API 23)
                File prefsFile = new File(context.getApplicationInfo().dataDir + "/shared_prefs/" + SECURE_PREFS + ".xml");
                if (prefsFile.exists()) {
                    boolean deleted = prefsFile.delete();
                    Log.i("AuthManager", "Secure prefs file deleted (API 23): " + deleted);
                }
            }
        } catch (Exception e) {
            Log.w("AuthManager", "Failed to delete secure prefs: " + e);
        }

        try {
            context.getSharedPreferences(OAUTH_PREFS, Context.MODE_PRIVATE).edit().clear().apply();
        } catch (Exception e) {
            Log.w("AuthManager", "Failed to delete legacy prefs: " + e);
        }

        // Clearing the cached instance empties its in-memory values, which outlive the deleted
        // file; setting it to null makes the next getPrefs call rebuild the store.
        if (securePrefs != null) {
            securePrefs.edit().clear().apply();
            securePrefs = null;
        }
    
        Log.i("AuthManager", "✅ User logged out and all tokens cleared");
    }


    public static boolean isOneTouchEnabled(Context context) {
        return getPrefs(context).getBoolean(ONE_TOUCH_STATUS, false);
    }

    public static void setOneTouchEnabled(Context context, boolean oneTouchStatus) {
        getPrefs(context).edit().putBoolean(ONE_TOUCH_STATUS, oneTouchStatus).apply();
    }

    /**
     * True when OneTouch is enabled and a non-empty device ID is stored; a missing ID reads as the
     * empty default, giving false.
     */
    public static boolean isOneTouchDeviceRegistrationPending(Context context) {
        SharedPreferences prefs = getPrefs(context);
        boolean isEnabled = prefs.getBoolean(ONE_TOUCH_STATUS, false);
        String deviceID = prefs.getString(ONE_TOUCH_DEVICE_ID, "");
        return isEnabled && !deviceID.isEmpty();
    }

    public static void setOneTouchDeviceID(Context context, String deviceID) {
        getPrefs(context).edit().putString(ONE_TOUCH_DEVICE_ID, deviceID).apply();
    }

    public static String getOneTouchDeviceID(Context context) {
        return getPrefs(context).getString(ONE_TOUCH_DEVICE_ID, null);
    }

    public static void setOneTouchDeviceStatus(Context context, int status) {
        getPrefs(context).edit().putInt(ONE_TOUCH_DEVICE_STATUS, status).apply();
    }

    /**
     * Falls back to the UNKNOWN status value when nothing is stored.
     */
    public static int getOneTouchDeviceStatus(Context context) {
        return getPrefs(context).getInt(ONE_TOUCH_DEVICE_STATUS, OneTouchRegistrationStatus.UNKNOWN.getValue());
    }

    public static boolean isOneTouchDeviceApproved(Context context) {
        return getPrefs(context).getBoolean(ONE_TOUCH_DEVICE_APPROVED, false);
    }

    public static void setOneTouchDeviceApproved(Context context, boolean approved) {
        getPrefs(context).edit().putBoolean(ONE_TOUCH_DEVICE_APPROVED, approved).apply();
    }

    public static boolean isOneTouchRegistrationConfirmed(Context context) {
        return getPrefs(context).getBoolean(ONE_TOUCH_REGISTRATION_CONFIRMED, false);
    }

    public static void setOneTouchRegistrationConfirmed(Context context, boolean confirmed) {
        getPrefs(context).edit().putBoolean(ONE_TOUCH_REGISTRATION_CONFIRMED, confirmed).apply();
    }

    /**
     * putString with null removes the ID key, so afterwards getOneTouchDeviceID returns null and
     * isOneTouchDeviceRegistrationPending returns false. The enabled flag is kept.
     */
    public static void resetOneTouchDeviceRegistration(Context context) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString(ONE_TOUCH_DEVICE_ID, null);
        editor.putBoolean(ONE_TOUCH_DEVICE_APPROVED, false);
        editor.putBoolean(ONE_TOUCH_REGISTRATION_CONFIRMED, false);
        editor.putInt(ONE_TOUCH_DEVICE_STATUS, OneTouchRegistrationStatus.UNKNOWN.getValue());
        editor.apply();
    }
}
