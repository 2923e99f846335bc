/*
 * Persists the device row and, through AppDao and TokenDao, its apps and tokens. upsertDevice
 * first deletes devices with other ids, then writes the device and its apps inside one
 * transaction. listDevices rebuilds full Device objects by querying apps and tokens per device.
 * Deletes rely on the schema's cascading foreign keys to remove apps and tokens.
 */
package com.twilio.auth.internal.storage.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zendetra.commonandroid.external.TwilioException;
import com.zendetra.commonandroid.internal.util.ValidationUtils;
import com.twilio.auth.internal.models.session.App;
import com.twilio.auth.internal.models.session.Device;

import java.util.ArrayList;

public class DeviceDao {

    private final DatabaseHelper helper;
    private final AppDao appDao;

    public DeviceDao(DatabaseHelper helper) {
        this.helper = helper;
        this.appDao = new AppDao(helper);
    }

    public void upsertDevice(Device device) {
        ValidationUtils.throwIfNull(device, "device can't be null");
        // Devices with a different id are deleted first, outside the transaction, so saving d2
        // over a stored d1 removes d1 with its apps and tokens before d2 is inserted.
        ArrayList<Device> devices = listDevices();
        for (Device cachedDevice : devices) {
            if (!device.getDeviceId().equals(cachedDevice.getDeviceId())) {
                deleteDevice(cachedDevice);
            }
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            // Listed again after the deletions: an empty table means insert, otherwise the only
            // remaining row has this id and is updated.
            if (listDevices().isEmpty()) {
                insertDevice(db, device);
            } else {
                updateDevice(db, device);
            }

            // cascade save on apps and tokens
            for (App app : device.getApps()) {
                appDao.upsertApp(db, app, device.getDeviceId());
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            // Failures are rethrown wrapped with code -7, and endTransaction then rolls back
            // because setTransactionSuccessful was not reached.
            throw new TwilioException(ex, -7);
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Returns an empty list, never null, when no device rows exist; each device comes with its
     * apps and their tokens, secrets still encrypted.
     */
    public ArrayList<Device> listDevices() {
        ArrayList<Device> devices = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            String grouping = null, having = null, orderBy = null;
            cursor = db.query("devices", new String[]{
                    "device_id",
                    "authy_id",
                    "encrypted_master_token",
                    "encrypted_private_rsa_key"
            }, null, null, grouping, having, orderBy);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    AppDao singleAppDao = new AppDao(helper);
                    do {
                        Device device = DbMapper.deviceFromCursor(cursor);
                        ArrayList<App> apps = singleAppDao.queryAppsByDevice(device.getDeviceId());
                        device.setApps(apps);
                        devices.add(device);
                    } while (cursor.moveToNext());
                }
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return devices;
    }

    public void deleteDevice(Device device) {
        ValidationUtils.throwIfNull(device, "device can't be null");
        // apps are evicted along with tokens through ON DELETE CASCADE
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            // Deleting by id cascades to the device's apps and then to their tokens.
            int numberOfAffectedRows = db.delete("devices", "device_id = ? ", new String[] { device.getDeviceId() });
            Log.w("c", "Number of devices deleted:" + numberOfAffectedRows);
        } catch (Exception ex) {
            throw new TwilioException(ex, -7);
        } finally {
            db.close();
        }
    }

    public void deleteAllDevices() {
        // apps are evicted along with tokens through ON DELETE CASCADE
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            // A null where clause deletes every device row and, by cascade, every app and token.
            int numberOfAffectedRows = db.delete("devices", null, null);
            Log.w("c", "Number of devices deleted:" + numberOfAffectedRows);
        } catch (Exception ex) {
            throw new TwilioException(ex, -7);
        } finally {
            db.close();
        }
    }

    private void updateDevice(SQLiteDatabase db, Device device) {
        db.update("devices", DbMapper.deviceValues(device),"device_id = ? ", new String[] { device.getDeviceId() });
    }

    private void insertDevice(SQLiteDatabase db, Device device) {
        db.insertOrThrow("devices", null, DbMapper.deviceValues(device));
    }

    public void deleteApp(App app) {
        appDao.deleteApp(app);
    }

}
