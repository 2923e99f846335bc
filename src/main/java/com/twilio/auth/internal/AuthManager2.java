package com.twilio.auth.internal;

import android.content.Context;
import android.text.TextUtils;

import com.zendetra.commonandroid.external.TwilioException;
import com.zendetra.commonandroid.internal.crypto.storage.KeyPairManager;
import com.zendetra.commonandroid.internal.crypto.storage.SecretKeyManager;
import com.zendetra.commonandroid.internal.util.ValidationUtils;
import com.twilio.auth.external.ApprovalRequest;
import com.twilio.auth.external.ApprovalRequestStatus;
import com.twilio.auth.external.ApprovalRequests;
import com.twilio.auth.external.TOTPCallback;
import com.twilio.auth.external.TimeInterval;
import com.twilio.auth.internal.authy.api.DeviceRegistrar;
import com.twilio.auth.internal.authy.api.SdkApiService;
import com.twilio.auth.internal.models.api.NonAuthSyncResponse;
import com.twilio.auth.internal.models.api.SdkRegistrationResponse;
import com.twilio.auth.internal.models.api.SyncResponse;
import com.twilio.auth.internal.models.session.App;
import com.twilio.auth.internal.models.session.Device;
import com.twilio.auth.internal.models.session.Token2;
import com.twilio.auth.internal.core.TokenReader;
import com.twilio.auth.internal.core.otp.OtpGenerator;
import com.twilio.auth.internal.core.otp.TimeSync;
import com.twilio.auth.internal.util.ObjectCloner;
import com.twilio.auth.internal.util.TotpTask;
import com.twilio.auth.internal.storage.DeviceRepository;
import com.twilio.auth.internal.storage.db.DbMapper;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.List;

/**
 * Default TOTP implementation that handles API interactions, OTP generations, and local storage
 */
public class AuthManager2 {

    private final DeviceRegistrar api;
    private final String appId;
    private final DeviceRepository deviceStorage;
    private final TokenReader tokenStorage;
    private final SecretKeyManager secretKeyManager;
    private final KeyPairManager keyPairManager;
    private final SdkApiService syncApi;

    private final DeviceMigration migration;

    AuthManager2(Context context,
                 DeviceRegistrar api,
                 String appId,
                 DeviceRepository deviceStorage,
                 TokenReader tokenStorage,
                 SecretKeyManager secretKeyManager,
                 KeyPairManager keyPairManager,
                 SdkApiService syncApi) {
        this.api = api;
        this.appId = appId;
        this.deviceStorage = deviceStorage;
        this.tokenStorage = tokenStorage;
        this.secretKeyManager = secretKeyManager;
        this.keyPairManager = keyPairManager;
        this.syncApi = syncApi;

        // The migration shares this manager's storage and key managers. What it writes is what
        // this manager reads afterwards.
        this.migration = new DeviceMigration(context, secretKeyManager, keyPairManager, tokenStorage, deviceStorage, syncApi);
    }

    public SdkApiService getSyncApi() {
        return syncApi;
    }

    public TokenReader getTokenStorage() {
        return tokenStorage;
    }

    /**
     * Returns the Device object
     */
    public Device getDevice() {
        return deviceStorage.getDevice();
    }

    /**
     * Returns the deviceId set to the authmanager. A deviceId is set the first time the sdk is registered. Returns null
     * if auth manager has never been registered
     *
     * @return The current deviceId
     */
    public String getDeviceId() {
        final Device device = getDevice();

        if (device == null) {
            return null;
        }

        return device.getDeviceId();
    }

    /**
     * Run a device registration flow
     */
    public void register(String registrationToken, String pushToken)
            throws GeneralSecurityException, IOException {
        // The response is used without a null check.
        SdkRegistrationResponse regResponse = api.registerDevice(registrationToken, appId, pushToken);

        // All three required fields are checked before anything is stored. An incomplete response
        // therefore leaves local storage unchanged.
        ValidationUtils.throwIfNull(regResponse.getDeviceId(), TwilioException.error("No device id returned from server", -5));
        ValidationUtils.throwIfNull(regResponse.getAccessToken(), TwilioException.error("No access token returned from server", -5));
        ValidationUtils.throwIfNull(regResponse.getAuthyId(), TwilioException.error("No user id returned from server", -5));

        Device device = new Device(regResponse.getDeviceId(), regResponse.getAuthyId());

        // The device and the token are persisted before the sync. A sync failure throws
        // IOException after the registration data is already saved.
        deviceStorage.saveDevice(device);

        final String token = regResponse.getAccessToken();

        tokenStorage.putToken(secretKeyManager.getSecretKey(), token);

        performNonAuthSync(device);
    }

    /**
     * Checks to see if the Auth Manager is registered.
     *
     * @return false if no key pair is stored or the Auth Manager lacks a deviceId, true otherwise
     */
    public boolean isAuthenticated() {
        // Without the key pair the manager counts as unauthenticated, whatever else is stored.
        if (!keyPairManager.isKeyPairStored("AUTHY_keypair")) {
            return false;
        }

        // While a migration is pending, the device record may be missing or lack a master token,
        // so a stored token alone counts as authenticated.
        if (migration.needsMigration()) {
            return hasStoredToken();
        }

        final Device device = getDevice();

        if (device == null) {
            return false;
        }

        return !TextUtils.isEmpty(device.getDeviceId());
    }

    /**
     * Get approval requests that match the given statuses and time range.
     *
     * @param deviceId       the device requesting the information
     * @param statuses       the statuses to filter by
     * @param timeInterval   optional filter for the data range
     * @throws IOException if there is a problem communicating with the servers
     */
    public ApprovalRequests getApprovalRequests(String deviceId, List<ApprovalRequestStatus> statuses, TimeInterval timeInterval) throws IOException {
        // A null interval sends both bounds as null.
        return syncApi.getApprovalRequests(deviceId,
                null,
                timeInterval == null ? null : timeInterval.getSince(),
                timeInterval == null ? null : timeInterval.getUntil(),
                statuses);
    }

    /**
     * Submits the push token to the server for the specified device
     *
     * @param deviceId     the device the push token belongs to
     * @param pushToken    The push token for delivering the approval response to
     * @throws IOException if there is a problem communicating with the servers
     */
    public void setPushToken(String deviceId, String pushToken) throws IOException {
        syncApi.setPushToken(deviceId, pushToken);
    }

    /**
     * Updates the status of a copy of the approval request and sends it to the server.
     *
     * @param deviceId An identifier for the device
     * @param approvalRequest       An instance of this object that must contain the uuid field set
     * @param approvalRequestStatus The new status of the request
     * @throws IOException              if there is a problem communicating with the servers
     */
    public void updateApprovalRequestStatus(String deviceId, ApprovalRequest approvalRequest, ApprovalRequestStatus approvalRequestStatus) throws IOException {
        // Only a deep copy gets the new status, so the caller's object keeps its old status even
        // if the server call fails. The cast assumes the copy has the same type as the original.
        final ApprovalRequest request = (ApprovalRequest) ObjectCloner.deepCopy(approvalRequest);

        request.setStatus(approvalRequestStatus);

        syncApi.updateApprovalRequest(deviceId, request);
    }

    /**
     * Generates a currently valid TOTP. The managed device will be synced with the remote service if necessary. This is
     * a blocking method as are most in this implementation of TOTP
     *
     * @return A string representation of the current TOTP
     */
    public String generateTotp() throws IOException {
        // The steps run in a fixed order: migrate, sync time, sync apps, then compute the code.
        // The device is re-read before each step because migration and sync may replace the stored
        // record.
        migrateIfNeeded();

        performNonAuthSync(getDevice());

        syncDevice(getDevice());

        return computeCurrentTotp();
    }

    /**
     * Asynchronously retrieve the TOTP and initiate a sync of
     * the managed device with the remote service if necessary
     *
     * @param callback completion block
     */
    public void requestTotp(final TOTPCallback callback) {
        try {
            Device deviceDTO = getDevice();

            // Only TwilioException is routed to onTOTPError; any other exception reaches the
            // caller.
            if (deviceDTO.getApps().size() > 0) {
                String currentTotp = computeCurrentTotp();

                // The callback gets the local code at once. A background task runs only when the
                // last sync is stale, so the callback may be called again.
                callback.onTOTPReceived(currentTotp);

                if (isSyncStale(getDevice())) {
                    TotpTask task = new TotpTask(this, callback, currentTotp);

                    task.execute();
                }
            } else {
                // With no apps there is no local code to hand out, so the task starts with an
                // empty string.
                TotpTask task = new TotpTask(this, callback, "");
                task.execute();
            }
        } catch (TwilioException e) {
            callback.onTOTPError(e);
        }
    }

    /**
     * Remove the stored device and credentials from local storage
     */
    public void logout() {
        // Clearing the key pair alone already makes isAuthenticated return false.
        deviceStorage.clear();

        keyPairManager.clearKeyPair("AUTHY_keypair");
        secretKeyManager.clearSecretKey();
        tokenStorage.clear();
    }

    /**
     * Check for any changes in approval requests and apps and update the device
     *
     * @param device DTO with all of the information for the device to sync
     */
    public void syncDevice(Device device) throws IOException {
        SyncResponse syncResponse = syncApi.syncDevice(device.getAuthyId(), device.getDeviceId(), device.getApps());

        // A null or unsuccessful response leaves local data untouched, including the last sync
        // date.
        if (syncResponse != null && syncResponse.getSuccess()) {
            deviceStorage.setLastSyncDate(device, new Date());

            List<String> deletedApps = syncResponse.getDeleted();

            deviceStorage.removeApps(device, deletedApps);

            List<SyncResponse.AppDTO> appsUpdated = syncResponse.getApps();

            // The token is read once and used to map every updated app.
            String token = tokenStorage.getToken(secretKeyManager.getSecretKey());

            for (SyncResponse.AppDTO appDto : appsUpdated) {
                App updatedApp = DbMapper.appFromDto(appDto, token);

                // If new, then check for soft token
                if (device.getApp(appDto.getId()) == null) {
                    // This check runs before syncApps, so device still shows the apps as they were
                    // before the update.
                    syncApi.checkSoftToken(updatedApp, device.getDeviceId());
                }
            }

            deviceStorage.syncApps(device, appsUpdated, token);
        }
    }

    public ApprovalRequest getApprovalRequest(String deviceId, String uuid) throws IOException {
        return syncApi.getApprovalRequest(deviceId, uuid);
    }

    /**
     * Checks if there's a need to migrate the Device. There's a chance there's a pending device migration from a previous version. In case there is, we'll try to
     * perform the migration which may take some time.
     */
    public void migrateIfNeeded() {
        if (migration.needsMigration()) {
            migration.migrate();
        }
    }

    /**
     * Determines whether or not the local TOTP info is outdated
     */
    private boolean isSyncStale(Device deviceDTO) {
        long lastSyncDate = deviceStorage.getLastSyncDate(deviceDTO).getTime();
        // 300000 ms is five minutes. Example: last sync at 10:00:00 and now 10:05:01 means the
        // data is stale.
        return new Date().getTime() - lastSyncDate > 300000L;
    }

    /**
     * Returns the current TOTP value for our managed device
     * @return A string representation of the TOTP
     */
    private String computeCurrentTotp() {
        // Only the first app's token is used, and at least one app is required. An empty list
        // throws IndexOutOfBoundsException.
        Token2 token = getDevice().getApps().get(0).getToken();
        return (OtpGenerator.getInstance().generate(token.getSeed(), token.getDigits()));
    }

    private void performNonAuthSync(Device deviceDTO) throws IOException {
        NonAuthSyncResponse syncResponse = api.getMovingFactor(deviceDTO.getDeviceId());
        // The clock is synced here, before any code is generated from it.
        TimeSync.syncAndCheck(syncResponse.getMovingFactor());

        //perform health check for each resource if server indicates
        if (syncResponse.needsHealthCheck()) {
            for (App app : deviceDTO.getApps()) {
                syncApi.checkSoftToken(app, deviceDTO.getDeviceId());
            }
        }
    }

    /**
     * Checks whether a token is stored locally or the stored device has a master token.
     *
     * @return True if the token is stored or the device has a non-empty master token, false otherwise.
     */
    public boolean hasStoredToken() {
        // && binds tighter than ||. The result is true if a token is stored, otherwise true if the
        // device exists and has a non-empty master token.
        return tokenStorage.isTokenStored() || getDevice() != null && !TextUtils.isEmpty(getDevice().getMasterToken());
    }

    /**
     * Fields left unset are passed to the manager as null.
     */
    public static class Builder {
        private DeviceRegistrar api;
        private String appId;
        private DeviceRepository deviceStorage;
        private TokenReader tokenStorage;
        private SecretKeyManager secretKeyManager;
        private KeyPairManager keyPairManager;
        private SdkApiService syncApi;

        public AuthManager2.Builder setApi(DeviceRegistrar api) {
            this.api = api;
            return this;
        }

        public AuthManager2.Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public AuthManager2.Builder setDeviceStorage(DeviceRepository deviceStorage) {
            this.deviceStorage = deviceStorage;
            return this;
        }

        public AuthManager2.Builder setTokenStorage(TokenReader tokenStorage) {
            this.tokenStorage = tokenStorage;
            return this;
        }

        public AuthManager2.Builder setSecretKeyManager(SecretKeyManager secretKeyManager) {
            this.secretKeyManager = secretKeyManager;
            return this;
        }

        public AuthManager2.Builder setKeyPairManager(KeyPairManager keyPairManager) {
            this.keyPairManager = keyPairManager;
            return this;
        }

        public AuthManager2.Builder setSyncApi(SdkApiService syncApi) {
            this.syncApi = syncApi;
            return this;
        }

        public AuthManager2 build(Context context) {
            return new AuthManager2(context, api, appId, deviceStorage, tokenStorage, secretKeyManager, keyPairManager, syncApi);
        }
    }
}
