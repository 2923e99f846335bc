/*
 * Reads and writes an app's token row in the tokens table, using DbMapper for ContentValues and
 * cursor mapping.
 */
package com.twilio.auth.internal.storage.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zendetra.commonandroid.external.TwilioException;
import com.zendetra.commonandroid.internal.util.ValidationUtils;
import com.twilio.auth.internal.models.session.Token2;

class TokenDao {
    private final DatabaseHelper helper;

    TokenDao(DatabaseHelper helper) {
        this.helper = helper;
    }

    /**
     * Only the first matching row is returned; null means the app has no token row.
     */
    Token2 findTokenByAppId(String appId) {
        ValidationUtils.throwIfNull(appId, "app id can't be null");
        Cursor cursor = null;
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            cursor = db.query("tokens", new String[]{
                    "name", "app_id", "digits", "encrypted_seed", "serial_id", "token_id", "token_internal_id", "version"
            }, "app_id = ? ", new String[]{appId}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    return DbMapper.tokenFromCursor(cursor);
                } else {
                    return null;
                }
            }
            return null;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Looks the token up by app id, then either inserts it or updates it by the token's internal
     * id. For example, a token already stored for app a1 is updated in place, and for a new app a
     * row is inserted. The lookup opens its own readable database from the helper, while the write
     * uses the caller's transaction handle.
     */
    protected void upsertToken(SQLiteDatabase db, Token2 token, String appId) {
        ContentValues values = DbMapper.tokenValues(token, appId);
        Token2 cachedToken = findTokenByAppId(appId);
        if (cachedToken == null) {
            insertToken(db, values);
        } else {
            updateToken(db, values, token.getInternalId());
        }
    }

    private void insertToken(SQLiteDatabase db, ContentValues tokenValues) {
        db.insertOrThrow("tokens", null, tokenValues);
    }

    private void updateToken(SQLiteDatabase db, ContentValues tokenValues, String internalId) throws TwilioException {
        db.update("tokens", tokenValues, "token_internal_id = ? ", new String[]{ internalId });
    }
}
