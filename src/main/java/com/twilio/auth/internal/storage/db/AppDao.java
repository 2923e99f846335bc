/*
 * Reads and writes rows of the apps table for one device and hands each app's token to TokenDao.
 * Reads build App objects with their token attached. upsertApp lists the device's apps to choose
 * between insert and update, then upserts the token with the same database handle, so the token
 * write joins the caller's transaction. Deleting an app relies on the schema's ON DELETE CASCADE
 * to drop its token.
 */
package com.twilio.auth.internal.storage.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zendetra.commonandroid.external.TwilioException;
import com.zendetra.commonandroid.internal.util.ValidationUtils;
import com.twilio.auth.internal.models.session.App;
import com.twilio.auth.internal.models.session.Token2;

import java.util.ArrayList;

class AppDao {
    private final DatabaseHelper helper;
    private final TokenDao tokenDao;

    AppDao(DatabaseHelper helper) {
        this.helper = helper;
        this.tokenDao = new TokenDao(helper);
    }

    /**
     * Returns an empty list, never null, when the device has no apps; each app's token comes from
     * a separate query by app id and is null if no token row exists.
     */
    ArrayList<App> queryAppsByDevice(String deviceId) {
        ValidationUtils.throwIfNull(deviceId, "device id can't be null");
        Cursor cursor = null;
        ArrayList<App> apps = new ArrayList<>();
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            String grouping = "", having = "", orderBy = "";
            cursor = db.query("apps", new String[]{"app_id", "device_id"},
                    "device_id = ? ", new String[]{deviceId}, grouping, having, orderBy);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    TokenDao singleTokenDao = new TokenDao(helper);
                    do {
                        // inflate token using app_id
                        String appId = cursor.getString(cursor.getColumnIndex("app_id"));
                        Token2 token = singleTokenDao.findTokenByAppId(appId);

                        // new app with inflated token
                        App app = DbMapper.newAppWithToken(appId, token);

                        app.setToken(token);

                        apps.add(app);
                    } while (cursor.moveToNext());
                }
            }
            return apps;
        } finally {
            if (cursor != null) cursor.close();
        }
    }
    void deleteApp(App app) {
        ValidationUtils.throwIfNull(app, "app can't be null");
        // the token is evicted with the app through ON DELETE CASCADE
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            // Deletes by app id, so foreign keys must be on for the token row to go too; a failure
            // is rethrown wrapped with code -7, and the handle is closed either way.
            int numberOfAffectedRows = db.delete("apps", "app_id = ? ", new String[] { app.getAppId() });
            Log.w("a", "Number of apps deleted:" + numberOfAffectedRows);
        } catch (Exception ex) {
            throw new TwilioException(ex, -7);
        } finally {
            db.close();
        }
    }

    /**
     * Runs on the caller's transaction handle. For example, if device d1 already has apps a1 and
     * a2, upserting a2 updates its row and upserting a3 inserts a new one; a null token leaves the
     * tokens table untouched.
     */
    void upsertApp(SQLiteDatabase db, App app, String deviceId) {
        ArrayList<App> apps = queryAppsByDevice(deviceId);
        if (!containsApp(apps, app.getAppId())) {
            insertApp(db, app, deviceId);
        } else {
            updateApp(db, app, deviceId);
        }
        Token2 token = app.getToken();
        if (token != null) {
            this.tokenDao.upsertToken(db, token, app.getAppId());
        }
    }

    private void updateApp(SQLiteDatabase db, App app, String deviceId) {
        db.update("apps", DbMapper.appValues(app, deviceId),"app_id = ? ", new String[] { app.getAppId() });
    }

    private void insertApp(SQLiteDatabase db, App app, String deviceId) {
        db.insertOrThrow("apps", null, DbMapper.appValues(app, deviceId));
    }

    private boolean containsApp(ArrayList<App> apps, String newAppId) {
        for (App app : apps) {
            if (app.getAppId().equals(newAppId)) {
                return true;
            }
        }
        return false;
    }
}
