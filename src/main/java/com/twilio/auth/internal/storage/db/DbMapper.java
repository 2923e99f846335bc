/*
 * Converts between model objects, ContentValues for the devices, apps and tokens tables, and
 * Cursor rows, and copies server sync DTOs into App and token objects. Only the encrypted forms of
 * secrets are mapped to and from columns, while plain values are set by the repository. Column
 * names here must match the schema in DatabaseHelper.
 */
package com.twilio.auth.internal.storage.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.twilio.auth.internal.models.api.SyncResponse;
import com.twilio.auth.internal.models.session.App;
import com.twilio.auth.internal.models.session.Device;
import com.twilio.auth.internal.models.session.Token2;

// Db mapper should be in charge of creating content values and inflate objects from a cursor.
public class DbMapper {

    /**
     * Writes the id columns and the two encrypted secrets; when these values are used for an
     * update, device_id is rewritten to the same id the update matches on.
     */
    static ContentValues deviceValues(Device device) {
        ContentValues values = new ContentValues();
        values.put("authy_id", device.getAuthyId());
        values.put("device_id", device.getDeviceId());
        values.put("encrypted_master_token", device.getEncryptedMasterToken());
        values.put("encrypted_private_rsa_key",  device.getEncryptedPrivateRsaKey());
        return values;
    }

    /**
     * The app id comes from the caller, not from the token, and only the encrypted seed is stored.
     */
    static ContentValues tokenValues(Token2 token, String appId) {
        ContentValues values = new ContentValues();
        values.put("token_id", token.getTokenId());
        values.put("version", token.getVersion());
        values.put("token_internal_id", token.getInternalId());
        values.put("serial_id", token.getSerialId());
        values.put("name", token.getName());
        values.put("encrypted_seed", token.getEncryptedSeed());
        values.put("digits", token.getDigits());
        values.put("app_id", appId);
        return values;
    }

    static ContentValues appValues(App app, String deviceId) {
        ContentValues values = new ContentValues();
        values.put("device_id", deviceId);
        values.put("app_id", app.getAppId());
        return values;
    }

    /**
     * Reads columns by name, so the cursor must include all seven token columns; app_id is not
     * read back.
     */
    static Token2 tokenFromCursor(Cursor cursor) {
        Token2 token = new Token2();
        token.setTokenId(cursor.getInt(cursor.getColumnIndex("token_id")));
        token.setVersion(cursor.getString(cursor.getColumnIndex("version")));
        token.setInternalId(cursor.getString(cursor.getColumnIndex("token_internal_id")));
        token.setSerialId(cursor.getLong(cursor.getColumnIndex("serial_id")));
        token.setName(cursor.getString(cursor.getColumnIndex("name")));
        token.setEncryptedSeed(cursor.getString(cursor.getColumnIndex("encrypted_seed")));
        token.setDigits(cursor.getInt(cursor.getColumnIndex("digits")));
        return token;
    }

    static App newAppWithToken(String appId, Token2 token) {
        App app = new App();
        app.setToken(token);
        app.setAppId(appId);
        return app;
    }

    /**
     * The new App gets an empty token first because copyDtoToApp writes into the existing token
     * and would fail on a null one.
     */
    public static App appFromDto(SyncResponse.AppDTO syncedApp, String token) {
        // TODO: token is not needed perhaps we should remove it from the signature
        App app = new App();
        app.setToken(new Token2());
        copyDtoToApp(app, syncedApp);
        return app;
    }

    /**
     * Overwrites the app id and every token field from the DTO. The token's internal id is set to
     * the app id, and the numeric version becomes its decimal string, so 3 becomes "3". A null
     * secret seed keeps the existing seed, so a sync that omits it does not erase it.
     */
    public static void copyDtoToApp(App app, SyncResponse.AppDTO syncedApp) {
        Token2 token = app.getToken();
        app.setAppId(syncedApp.getId());
        token.setTokenId(syncedApp.getAuthyId().longValue());
        if (syncedApp.getSecretSeed() != null) {
            token.setSeed(syncedApp.getSecretSeed());
        }
        token.setName(syncedApp.getName());
        token.setSerialId(syncedApp.getSerialId().longValue());
        token.setInternalId(syncedApp.getId());
        token.setVersion(Long.toString(syncedApp.getVersion().longValue()));
        token.setDigits(syncedApp.getDigits());
    }

    /**
     * Builds a Device from the four columns listDevices selects; the caller attaches the apps, and
     * secrets stay encrypted.
     */
    static Device deviceFromCursor(Cursor cursor) {
        String deviceId = cursor.getString(cursor.getColumnIndex("device_id"));
        String authyId = cursor.getString(cursor.getColumnIndex("authy_id"));
        Device device = new Device(deviceId, authyId);
        String encryptedMasterToken = cursor.getString(cursor.getColumnIndex("encrypted_master_token"));
        String encryptedPrivateRSAKey = cursor.getString(cursor.getColumnIndex("encrypted_private_rsa_key"));
        device.setEncryptedMasterToken(encryptedMasterToken);
        device.setEncryptedPrivateRsaKey(encryptedPrivateRSAKey);
        return device;
    }
}
