package com.twilio.auth.internal;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zendetra.commonandroid.internal.crypto.storage.KeyPairManager;
import com.zendetra.commonandroid.internal.crypto.storage.SecretKeyManager;
import com.twilio.auth.internal.authy.api.SdkApiService;
import com.twilio.auth.internal.models.api.MigrateDeviceResponse;
import com.twilio.auth.internal.models.session.Device;
import com.twilio.auth.internal.core.TokenReader;
import com.twilio.auth.internal.storage.DeviceRepository;

import java.io.IOException;
import java.security.Key;

/**
 * Class to start the Device migration process.
 * <p>
 * Checks the local storage for data left by a previous SDK version or for a pending migration and, if there is any,
 * migrates the device through the migration api.
 */
class DeviceMigration {

    private final Context context;
    private final DeviceRepository deviceStorage;
    private final TokenReader tokenStorage;
    private final SecretKeyManager secretKeyManager;
    private final KeyPairManager keyPairManager;
    private final SdkApiService syncApi;

    DeviceMigration(Context context,
                    SecretKeyManager secretKeyManager,
                    KeyPairManager keyPairManager,
                    TokenReader tokenStorage,
                    DeviceRepository deviceStorage,
                    SdkApiService syncApi) {
        this.secretKeyManager = secretKeyManager;
        this.context = context;
        this.keyPairManager = keyPairManager;
        this.tokenStorage = tokenStorage;
        this.deviceStorage = deviceStorage;
        this.syncApi = syncApi;
    }

    /**
     * Determines whether or not the device migration api needs to be called.
     * @return True if device migration needs to happen, false otherwise.
     */
    boolean needsMigration() {
        // Migration is needed in two cases. Either legacy data from the old storage exists, or a
        // device was saved without a master token while the old token is still stored.
        return isMigratableVersion("1.0.1") || hasPendingMigration();
    }

    /**
     * Checks if there's a pending migration.
     *
     * @return True, if a device is stored without a master token and the sdk still has its token stored
     */
    private boolean hasPendingMigration() {
        final Key secretKey = secretKeyManager.getSecretKey();
        final Device storedDevice = deviceStorage.getDevice();
        final String token = tokenStorage.getToken(secretKey);

        // All three conditions must hold: a stored device, an empty master token, and a non-empty
        // old token. A missing device means there is nothing to resume here.
        return storedDevice != null && TextUtils.isEmpty(storedDevice.getMasterToken()) && !TextUtils.isEmpty(token);
    }

    /**
     * Checks the SDK has been previously used.
     * That means that through the shared preferences, there's a previous deviceUUID, checks if a secretKey and a token have been previously stored,
     * checks if a key pair has been previously created, checks the device hasn't been previously registered with this sdk.
     *
     * @param appVersion The version name to be checked
     * @return True, if a previous version of the SDK was previously used, false otherwise.
     */
    private boolean isMigratableVersion(String appVersion) {
        // Only this one version string is handled; any other value returns false.
        if (appVersion.equals("1.0.1")) {
            final Key secretKey = secretKeyManager.getSecretKey();
            final String deviceId = context.getSharedPreferences("AUTHY", Context.MODE_PRIVATE).getString("AUTHY_device_uuid", null);
            final String token = tokenStorage.getToken(secretKey);

            // Every legacy artifact must be present and no device may be stored yet. Once a device
            // exists, hasPendingMigration decides instead. The key pair alias is the same one used
            // by isAuthenticated and logout.
            if (deviceId != null && token != null && secretKey != null && keyPairManager.isKeyPairStored("AUTHY_keypair") && deviceStorage.getDevice() == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * First we get the token + deviceUUID from the session, we perform a migrateDevice api call, then we store the deviceUUID + new authyId from
     * the response.
     *
     */
    void migrate() {
        performMigration();
    }

    /**
     * First we get the token + deviceUUID from the session, we perform a migrateDevice api call, then we store the deviceUUID + new authyId from
     * the response.
     *
     */
    void performMigration() {
        final Key secretKey = secretKeyManager.getSecretKey();
        final String masterToken = tokenStorage.getToken(secretKey);

        if (masterToken != null) {

            final String authyId;
            final String deviceId;

            // The stored device id is preferred. The legacy preferences entry is used only when no
            // device is stored.
            if (deviceStorage.getDevice() != null) {
                deviceId = deviceStorage.getDevice().getDeviceId();
            } else {
                deviceId = context.getSharedPreferences("AUTHY", Context.MODE_PRIVATE).getString("AUTHY_device_uuid", null);
            }

            // Without a device id there is nothing to migrate, so the method returns without
            // calling the server.
            if (!TextUtils.isEmpty(deviceId)) {

                MigrateDeviceResponse response = syncApi.migrateDevice(deviceId, "1.2.9", masterToken, "1.0.1");

                // Both the authy id and the new master token are required. If either is missing,
                // nothing is saved and the old token is kept, so needsMigration still returns true
                // on the next call.
                if (response != null && response.getMigrationData() != null && response.getMigrationData().getAuthyId() != null && response.getMigrationData().getMasterToken() != null) {

                    authyId = response.getMigrationData().getAuthyId();

                    Device device = new Device(deviceId, authyId);

                    device.setMasterToken(response.getMigrationData().getMasterToken());

                    // The order matters. The soft token is checked before the device is saved, and
                    // the old token is cleared last. A failure in an earlier step therefore leaves
                    // the old token in place.
                    try {
                        syncApi.checkSoftTokenHashed(device, response.getMigrationData().getMasterToken());


                        deviceStorage.saveDevice(device);

                        syncApi.initialize(context, deviceStorage);

                        tokenStorage.clear();
                    } catch (IOException | IllegalStateException e) {
                        // Failures are only logged and the method returns normally, so callers
                        // cannot tell a failed migration from a completed one. Other runtime
                        // exceptions still propagate.
                        Log.d("SDKMigration", "Migration failed", e);
                    }
                }
            }
        }
    }
}
