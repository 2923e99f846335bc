/*
 * Opens the SQLite file at schema version 4, creating the devices, apps and tokens tables on first
 * use and migrating older files step by step. Apps reference devices and tokens reference apps
 * with ON DELETE CASCADE and ON UPDATE CASCADE. Foreign-key enforcement is switched on for
 * writable connections, so the DAOs' deletes cascade. The preferences, cipher and key manager are
 * held for the migration that moves secrets from preferences into encrypted device columns. Each
 * migration step runs in its own transaction and rethrows failures wrapped with code -7.
 */
package com.twilio.auth.internal.storage.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.zendetra.commonandroid.external.TwilioException;
import com.zendetra.commonandroid.internal.crypto.AESCipher;
import com.zendetra.commonandroid.internal.crypto.storage.SecretKeyManager;
import com.twilio.auth.internal.core.TokenReader;
import com.twilio.auth.internal.storage.EncryptedPrefs;

import java.security.Key;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Held for the encryption migration, which reads the stored master token and RSA key from
     * these preferences.
     */
    protected final SharedPreferences prefs;
    protected final AESCipher cipher;
    protected final SecretKeyManager keyManager;

    public DatabaseHelper(Context context, SharedPreferences prefs, AESCipher cipher, SecretKeyManager secretKeyManager) {
        // Version 4 here drives onUpgrade; raising it requires a matching case there.
        super(context, "twilio-auth.db", null, 4);
        this.prefs = prefs;
        this.cipher = cipher;
        this.keyManager = secretKeyManager;
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        setForeignKeys(db, true);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // Cascades only take effect once foreign keys are enabled; onConfigure runs before
        // onCreate and onUpgrade, so the migrations also run with enforcement on.
        setForeignKeys(db, true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creates the version 4 schema directly, user_id included, so a fresh install never runs
        // the migrations.
        String createDevicesSQL = "CREATE TABLE devices (device_id TEXT PRIMARY KEY,"
                + "authy_id TEXT,"
                + "user_id TEXT,"
                + "encrypted_master_token TEXT,"
                + "encrypted_private_rsa_key TEXT " + ")";

        db.execSQL(createDevicesSQL);
        // With enforcement on, an app row needs an existing device row, and deleting a device
        // deletes its apps.
        String createAppsSQL = "CREATE TABLE apps (app_id TEXT PRIMARY KEY,"
                + "device_id TEXT,"
                + "FOREIGN KEY(device_id) REFERENCES devices(device_id)"
                + " ON DELETE CASCADE ON UPDATE CASCADE "
                + ")";

        db.execSQL(createAppsSQL);

        // Tokens depend on apps in the same way, so deleting a device removes its apps and then
        // their tokens.
        String createTokensSQL = "CREATE TABLE tokens (token_internal_id TEXT PRIMARY KEY,"
                + "serial_id INTEGER,"
                + "token_id INTEGER,"
                + "name TEXT,"
                + "digits INTEGER,"
                + "encrypted_seed TEXT,"
                + "version TEXT,"
                + "app_id TEXT,"
                + "FOREIGN KEY(app_id) REFERENCES apps(app_id) "
                + "ON DELETE CASCADE ON UPDATE CASCADE "
                + ")";

        db.execSQL(createTokensSQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // each migration falls through to the later ones
        switch (oldVersion) {
            // For example, a version 1 file gets the rebuild, then the encrypted columns, then
            // user_id, while a version 3 file gets only user_id. Any other old version does
            // nothing, and newVersion is not consulted.
            case 1:
                applyRebuildMigration(db);
            case 2:
                applyEncryptionMigration(db);
            case 3: // COLUMN USER_ID WAS ADDED
                applyUserIdMigration(db);
        }
    }

    protected void applyRebuildMigration(SQLiteDatabase db) {
        rebuildTablesWithBackup(db);
    }

    protected void applyEncryptionMigration(SQLiteDatabase db) {
        addEncryptedColumns(db);
    }

    /**
     * Copies apps and tokens into backup tables, drops and recreates both with the cascading
     * foreign keys, copies the rows back and drops the backups, all in one transaction, so a
     * failure part-way commits nothing.
     */
    private void rebuildTablesWithBackup(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            // create backup table for apps and tokens
            String createAppsBackupTable = "CREATE TABLE apps_backup (app_id TEXT PRIMARY KEY,"
                    + "device_id TEXT)";
            db.execSQL(createAppsBackupTable);
            String insertDataIntoApps = "INSERT INTO apps_backup SELECT app_id, device_id FROM apps";
            db.execSQL(insertDataIntoApps);

            String createTokensBackupTable = "CREATE TABLE tokens_backup (token_internal_id TEXT PRIMARY KEY,"
                    + "serial_id INTEGER,"
                    + "token_id INTEGER,"
                    + "name TEXT,"
                    + "digits INTEGER,"
                    + "encrypted_seed TEXT,"
                    + "version TEXT,"
                    + "app_id TEXT)";
            db.execSQL(createTokensBackupTable);

            String insertDataIntoTokens = "INSERT INTO tokens_backup SELECT token_internal_id, serial_id, token_id, name, digits, encrypted_seed, version, app_id "
                    + " FROM tokens";
            db.execSQL(insertDataIntoTokens);

            // drop apps and tokens tables
            db.execSQL("DROP TABLE apps");
            db.execSQL("DROP TABLE tokens");

            // recreate apps and tokens tables
            String createAppsSQL = "CREATE TABLE apps (app_id TEXT PRIMARY KEY,"
                    + "device_id TEXT,"
                    + "FOREIGN KEY(device_id) REFERENCES devices(device_id)"
                    + " ON DELETE CASCADE ON UPDATE CASCADE "
                    + ")";

            db.execSQL(createAppsSQL);

            String createTokensSQL = "CREATE TABLE tokens (token_internal_id TEXT PRIMARY KEY,"
                    + "serial_id INTEGER,"
                    + "token_id INTEGER,"
                    + "name TEXT,"
                    + "digits INTEGER,"
                    + "encrypted_seed TEXT,"
                    + "version TEXT,"
                    + "app_id TEXT,"
                    + "FOREIGN KEY(app_id) REFERENCES apps(app_id) "
                    + "ON DELETE CASCADE ON UPDATE CASCADE "
                    + ")";

            db.execSQL(createTokensSQL);

            // copy data from backup

            String insertDataFromAppsBackupToApps = "INSERT INTO apps SELECT app_id," +
                    "device_id " +
                    "FROM apps_backup";
            // Apps are restored before tokens so that each token's app_id finds its parent row
            // under foreign-key enforcement.
            db.execSQL(insertDataFromAppsBackupToApps);

            String insertDataFromTokensBackupToTokens = "INSERT INTO tokens SELECT token_internal_id, serial_id, token_id, name, digits, encrypted_seed, version, app_id "
                    + " FROM tokens_backup";
            db.execSQL(insertDataFromTokensBackupToTokens);

            // drop backup tables
            db.execSQL("DROP TABLE apps_backup");
            db.execSQL("DROP TABLE tokens_backup");
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            throw new TwilioException(ex, -7);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Adds the two encrypted columns, then re-encrypts the master token and private RSA key held
     * in preferences into the first device row. A column is written only when its value read back
     * is non-empty, and no update runs when both are empty.
     */
    private void addEncryptedColumns(SQLiteDatabase db) {
        Cursor cursor = null;
        db.beginTransaction();
        try {
            // add encrypted columns
            String addColumnSQL = "ALTER TABLE devices ADD COLUMN encrypted_master_token TEXT";
            db.execSQL(addColumnSQL);
            addColumnSQL = "ALTER TABLE devices ADD COLUMN encrypted_private_rsa_key TEXT";
            db.execSQL(addColumnSQL);

            // fetch device id for local device
            cursor = db.query("devices", new String[]{"device_id"}, null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String deviceId = cursor.getString(cursor.getColumnIndex("device_id"));

                // fetch token & key from shared prefs
                TokenReader tokenReader = new TokenReader(prefs);
                EncryptedPrefs encryptedPrefs = new EncryptedPrefs(prefs);

                ContentValues contentValues = new ContentValues();
                // The same secret key decrypts the preference values and encrypts the new column
                // values.
                Key key = keyManager.getSecretKey();

                // protect token
                String decryptedMasterToken = tokenReader.readMasterToken(key);
                if (!TextUtils.isEmpty(decryptedMasterToken)) {
                    String encryptedMasterToken = cipher.encrypt(key, decryptedMasterToken);
                    contentValues.put("encrypted_master_token", encryptedMasterToken);
                }

                // protect key
                String decryptedPrivateRSAKey = encryptedPrefs.getDecryptedString(key, "privateRsaKey");
                if (!TextUtils.isEmpty(decryptedPrivateRSAKey)) {
                    String encryptedPrivateRSAKey = cipher.encrypt(key, decryptedPrivateRSAKey);
                    contentValues.put("encrypted_private_rsa_key", encryptedPrivateRSAKey);
                }

                // save encrypted data
                if (contentValues.size() > 0) {
                    db.update("devices", contentValues, "device_id = ?", new String[]{deviceId});
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            throw new TwilioException(ex, -7);
        } finally {
            db.endTransaction();
            if (cursor != null) cursor.close();
        }
    }

    protected void applyUserIdMigration(SQLiteDatabase db) {
        addUserIdColumn(db);
    }

    /**
     * Adds the nullable user_id column; existing rows get NULL.
     */
    private void addUserIdColumn(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            String addColumnSQL = "ALTER TABLE devices ADD COLUMN user_id TEXT";
            db.execSQL(addColumnSQL);
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            throw new TwilioException(ex, -7);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Skipped for read-only handles; onConfigure and onOpen both call this with true.
     */
    protected void setForeignKeys(SQLiteDatabase db, boolean on) {
        if (!db.isReadOnly()) db.setForeignKeyConstraintsEnabled(on);
    }
}
