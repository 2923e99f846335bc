/*
 * Keeps the local device record and its apps' tokens, encrypting secret fields on the way into
 * storage and decrypting them on the way out. saveDevice encrypts the master token, private RSA
 * key and each token seed with the key manager's key, upserts the device through the DAO and
 * caches it. getDevice loads, decrypts and caches the first stored device. Last-sync dates live in
 * shared preferences under a key built from the device id. getDevice, saveDevice and clear are
 * synchronized, so the cache is read and replaced under one lock.
 */
package com.twilio.auth.internal.storage;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zendetra.commonandroid.internal.crypto.AESCipher;
import com.zendetra.commonandroid.internal.crypto.storage.SecretKeyManager;
import com.zendetra.commonandroid.internal.util.ValidationUtils;
import com.twilio.auth.internal.models.api.SyncResponse;
import com.twilio.auth.internal.models.session.App;
import com.twilio.auth.internal.models.session.Device;
import com.twilio.auth.internal.models.session.Token2;
import com.twilio.auth.internal.storage.db.DbMapper;
import com.twilio.auth.internal.storage.db.DeviceDao;

import java.security.Key;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DeviceRepository {
    /**
     * Decrypted device from the last load or save; null until then and after clear, and the same
     * object is handed to every later getDevice caller.
     */
    private Device cachedDevice;
    private final AESCipher cipher;
    private final DeviceDao deviceDao;
    private final SharedPreferences prefs;
    private final SecretKeyManager keyManager;

    public DeviceRepository(DeviceDao deviceDao, AESCipher cipher, SharedPreferences prefs, SecretKeyManager secretKeyManager) {
        this.cipher = cipher;
        this.deviceDao = deviceDao;
        this.prefs = prefs;
        this.keyManager = secretKeyManager;
    }

    public synchronized Device getDevice() {
        if (cachedDevice == null) {
            Key key = keyManager.getSecretKey();
            ValidationUtils.throwIfNull(key, "key can't be null");
            ArrayList<Device> devices = deviceDao.listDevices();

            // An empty table returns null and leaves the cache empty, so the next call queries
            // again.
            if (devices.size() == 0) {
                return null;
            }

            // Only the first row is used; upsertDevice deletes devices with other ids, so one row
            // at most is expected.
            Device device = devices.get(0);

            // decrypt retrieved device
            device.setMasterToken(decryptField(key, device.getEncryptedMasterToken()));
            device.setPrivateRsaKey(decryptField(key, device.getEncryptedPrivateRsaKey()));

            // decrypt token info
            for (App app : device.getApps()) {
                Token2 token = app.getToken();
                token.setSeed(decryptField(key, token.getEncryptedSeed()));
            }

            cachedDevice = device;
        }

        return cachedDevice;
    }

    public synchronized void saveDevice(Device device) {
        Key key = keyManager.getSecretKey();
        ValidationUtils.throwIfNull(key, "key can't be null");
        ValidationUtils.throwIfNull(device, "device can't be null");

        // The plain fields stay set on this object, which is then cached, so getDevice returns it
        // without decrypting again.
        device.setEncryptedMasterToken(encryptField(key, device.getMasterToken()));
        device.setEncryptedPrivateRsaKey(encryptField(key, device.getPrivateRsaKey()));

        for (App app : device.getApps()) {
            Token2 token = app.getToken();
            token.setEncryptedSeed(encryptField(key, token.getSeed()));
        }
        // The cache is replaced only after the upsert returns, so a write that throws leaves the
        // previous cached device in place.
        deviceDao.upsertDevice(device);
        cachedDevice = device;
    }

    public synchronized void clear() {
        // Sync dates are cleared before the rows are deleted, because their keys are built from
        // the ids that listDevices still returns at this point.
        clearSyncDates();
        deviceDao.deleteAllDevices();
        cachedDevice = null;
    }

    private void clearSyncDates() {
        ArrayList<Device> devices = deviceDao.listDevices();
        SharedPreferences.Editor editor = prefs.edit();
        for (Device device : devices) {
            editor.remove("TWILIOAUTH_sync_date_" + device.getDeviceId());
        }
        editor.apply();
    }

    /**
     * Null or empty values map to null instead of being encrypted, so an absent secret stays
     * absent in the database and decrypts back to null.
     */
    private String encryptField(Key key, String value) {
        return !TextUtils.isEmpty(value) ? cipher.encrypt(key, value) : null;
    }

    private String decryptField(Key key, String value) {
        return !TextUtils.isEmpty(value) ? cipher.decrypt(key, value) : null;
    }

    /**
     * Apps already on the device, matched by id, are updated in place, and unknown ids are
     * appended as new apps. Apps missing from the list are kept. The whole device is then saved,
     * which re-encrypts every seed.
     */
    public void syncApps(Device device, List<SyncResponse.AppDTO> apps, String token) {
        for (SyncResponse.AppDTO app : apps) {
            App syncedApp = device.getApp(app.getId());
            if (syncedApp != null) {
                DbMapper.copyDtoToApp(syncedApp, app);
            } else {
                syncedApp = DbMapper.appFromDto(app, token);
                device.getApps().add(syncedApp);
            }
        }
        saveDevice(device);
    }

    /**
     * A null list is a no-op and unknown ids are skipped; only database rows are deleted, while
     * the Device object's app list stays as it is.
     */
    public void removeApps(Device device, List<String> removedAppIds) {
        // remove deleted apps
        if (removedAppIds != null) {
            for(String appId : removedAppIds) {
                App app = device.getApp(appId);
                if (app != null) {
                    deviceDao.deleteApp(app);
                }
            }
        }
    }

    public void setLastSyncDate(Device device, Date date) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("TWILIOAUTH_sync_date_" + device.getDeviceId(), date.getTime());
        editor.apply();
    }

    /**
     * A device with no stored date yields 0, a Date at the epoch, never null.
     */
    public Date getLastSyncDate(Device device) {
        long timestamp = prefs.getLong("TWILIOAUTH_sync_date_" + device.getDeviceId(), 0);
        return new Date(timestamp);
    }
}
