/*
 * Exposes one process-wide facade for device registration, approval requests, push tokens and
 * time-based codes, delegating each call to an AuthManager2 assembled from the current
 * environment, key managers, encrypted device storage and a token reader. The approval and
 * push-token methods check for a stored token, run migrateIfNeeded and require a Device with a
 * non-null id before calling the manager. Each of them rethrows IOException as a TwilioException,
 * and when a TwilioException reports a deleted device it first wipes local data. The manager is
 * rebuilt when the environment changes, after logout, and after registration if it was built
 * without a sync API.
 */
package com.twilio.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zendetra.commonandroid.external.TwilioException;
import com.zendetra.commonandroid.internal.crypto.AESCipher;
import com.zendetra.commonandroid.internal.crypto.storage.KeyPairManager;
import com.zendetra.commonandroid.internal.crypto.storage.SecretKeyManager;
import com.zendetra.commonandroid.internal.util.ValidationUtils;
import com.twilio.auth.external.ApprovalRequest;
import com.twilio.auth.external.ApprovalRequestStatus;
import com.twilio.auth.external.ApprovalRequests;
import com.twilio.auth.external.TOTPCallback;
import com.twilio.auth.external.TimeInterval;
import com.twilio.auth.internal.AuthEnvironment;
import com.twilio.auth.internal.AuthManager2;
import com.twilio.auth.internal.authy.api.ApiWrapper;
import com.twilio.auth.internal.authy.api.DeviceRegistrar;
import com.twilio.auth.internal.authy.api.RegistrationApi;
import com.twilio.auth.internal.authy.api.SdkApi;
import com.twilio.auth.internal.authy.api.SdkApiService;
import com.twilio.auth.internal.models.signing.ApprovalRequestSigner;
import com.twilio.auth.internal.models.session.Device;
import com.twilio.auth.internal.storage.DeviceRepository;
import com.twilio.auth.internal.storage.db.DatabaseHelper;
import com.twilio.auth.internal.storage.db.DeviceDao;
import com.twilio.auth.internal.core.TokenReader;
import com.twilio.auth.internal.core.otp.OtpGenerator;
import com.twilio.auth.internal.util.DeviceHasher;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;

public class TwilioAuth {
    /**
     * Singleton created lazily by getInstance; the static clearLocalData(Context) reads it to
     * decide between wiping through the live manager and wiping storage directly.
     */
    private static TwilioAuth instance;
    private final Context context;
    protected KeyPairManager keyPairManager;
    /**
     * Environment handed to every API service built in createTwilioAuthManager, so a change only
     * takes effect through setEnvironment, which rebuilds the manager.
     */
    protected AuthEnvironment environment;
    /**
     * Hash that DeviceHasher computes from the content resolver and package name, computed once in
     * the constructor and passed as the app id to every rebuilt manager.
     */
    private String appIdentifier;
    /**
     * Reassigned by setEnvironment, registerDevice and clearLocalData; each reassignment comes
     * with fresh storage, token reader and API services.
     */
    protected AuthManager2 twilioAuthManager;
    /**
     * Only assigned inside createTwilioAuthManager, so it always refers to the repository given to
     * the current manager.
     */
    DeviceRepository storage;
    /**
     * Same preferences file that getPreferences returns; the manager's storage and token reader
     * and clearStoredData all work on it.
     */
    private final SharedPreferences preferences;

    /**
     * The environment starts as PROD and is replaced when AuthDefaults.defaultEnvironment differs.
     */
    protected TwilioAuth(Context context) throws TwilioException {
        this.environment = AuthEnvironment.PROD;
        ValidationUtils.throwIfNull(context, "Invalid context");
        if (AuthDefaults.defaultEnvironment != this.environment) {
            this.environment = AuthDefaults.defaultEnvironment;
        }

        try {
            this.context = context;
            this.preferences = getPreferences(context);
            this.keyPairManager = KeyPairManager.Builder.create(context);
            // appIdentifier must be set before createTwilioAuthManager reads it, and key pair
            // creation or hashing may throw GeneralSecurityException, which is rethrown as a
            // TwilioException.
            this.appIdentifier = DeviceHasher.computeDeviceHash(context.getContentResolver(), context.getPackageName());
            this.twilioAuthManager = this.createTwilioAuthManager();
        } catch (GeneralSecurityException e) {
            throw new TwilioException("The private and public key pair wasn't generated", -1);
        }
    }

    /**
     * Synchronized so that concurrent first calls create a single instance; the application
     * context is kept rather than the caller's, and later calls ignore their context argument.
     */
    public static synchronized TwilioAuth getInstance(Context context) throws TwilioException {
        if (instance == null) {
            instance = new TwilioAuth(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * Rebuilding only when the value differs keeps the current manager and its storage for a no-op
     * change.
     */
    protected void setEnvironment(AuthEnvironment environment) {
        ValidationUtils.throwIfNull(environment, "Invalid environment");
        if (!this.environment.equals(environment)) {
            this.environment = environment;
            this.twilioAuthManager = this.createTwilioAuthManager();
        }

    }

    /**
     * Registers through the manager, then requires the resulting Device to have an id before
     * migrating and syncing it.
     */
    public void registerDevice(String registrationToken, String pushToken) {
        ValidationUtils.throwIfNull(registrationToken, "Invalid registrationToken");

        try {
            this.twilioAuthManager.register(registrationToken, pushToken);
            this.ensureDeviceConfigured(this.twilioAuthManager.getDevice());
            // createSdkHandler returns null when neither an access token nor a device master token
            // existed at build time, so a manager built before registration has no sync API;
            // rebuilding lets it read whatever registration left in storage.
            if (this.twilioAuthManager.getSyncApi() == null) {
                this.twilioAuthManager = this.createTwilioAuthManager();
            }

            this.twilioAuthManager.migrateIfNeeded();
            // getDevice is asked again because the manager may have just been replaced.
            this.twilioAuthManager.syncDevice(this.twilioAuthManager.getDevice());
        } catch (GeneralSecurityException e) {
            throw new TwilioException("The private and public key pair wasn't generated", -1);
        } catch (IOException e) {
            throw new TwilioException("Looks like there was an error with the request", -5);
        }
    }

    /**
     * Answers from the current manager, so after clearLocalData it reflects the freshly built one.
     */
    public boolean isDeviceRegistered() {
        return this.twilioAuthManager.isAuthenticated();
    }

    /**
     * Fails with the not-configured TwilioException when there is no Device or its id is null,
     * then checks the manager's own device id for null as well.
     */
    public String getDeviceId() {
        this.ensureDeviceConfigured(this.twilioAuthManager.getDevice());
        String deviceId = this.twilioAuthManager.getDeviceId();
        ValidationUtils.throwIfNull(deviceId, new TwilioException("Looks like your device is not configured, please register this device", -3));
        return deviceId;
    }

    /**
     * statuses and timeInterval are passed through as given; a non-null interval must have both
     * bounds set and non-negative, e.g. since=0, until=1000 passes while since=-1 throws before
     * any request is made.
     */
    public ApprovalRequests getApprovalRequests(List<ApprovalRequestStatus> statuses, TimeInterval timeInterval) {
        ValidationUtils.throwIfFalse(this.twilioAuthManager.hasStoredToken(), new TwilioException("Looks like your device is not configured, please register this device", -3));
        this.twilioAuthManager.migrateIfNeeded();
        Device device = this.twilioAuthManager.getDevice();
        this.ensureDeviceConfigured(device);
        String deviceId = device.getDeviceId();
        if (timeInterval != null && (timeInterval.getSince() == null || timeInterval.getSince() < 0L)) {
            throw TwilioException.error("Invalid time interval", -2);
        } else if (timeInterval != null && (timeInterval.getUntil() == null || timeInterval.getUntil() < 0L)) {
            throw TwilioException.error("Invalid time interval", -2);
        } else {
            try {
                return this.twilioAuthManager.getApprovalRequests(deviceId, statuses, timeInterval);
            } catch (TwilioException e) {
                // A deleted-device response wipes local credentials and rebuilds the manager, and
                // the same exception is still rethrown to the caller.
                if (e.isDeviceDeleted()) {
                    this.clearLocalData();
                }

                throw e;
            } catch (IOException e) {
                throw new TwilioException("Looks like there was an error with the request", -5);
            }
        }
    }

    /**
     * The token is checked for null before the stored-token check, so a null token always fails
     * with the invalid-push-token error.
     */
    public void setPushToken(String token) {
        ValidationUtils.throwIfNull(token, new TwilioException("Invalid push token", -2));
        ValidationUtils.throwIfFalse(this.twilioAuthManager.hasStoredToken(), new TwilioException("Looks like your device is not configured, please register this device", -3));
        this.twilioAuthManager.migrateIfNeeded();
        Device device = this.twilioAuthManager.getDevice();
        this.ensureDeviceConfigured(device);
        String deviceId = device.getDeviceId();

        try {
            this.twilioAuthManager.setPushToken(deviceId, token);
        } catch (TwilioException e) {
            if (e.isDeviceDeleted()) {
                this.clearLocalData();
            }

            throw e;
        } catch (IOException e) {
            throw new TwilioException("Looks like there was an error with the request", -5);
        }
    }

    /**
     * Delegates to submitApprovalStatus; denyRequest differs only in the status it sends.
     */
    public void approveRequest(ApprovalRequest request) {
        this.submitApprovalStatus(request, ApprovalRequestStatus.approved);
    }

    public void denyRequest(ApprovalRequest request) {
        this.submitApprovalStatus(request, ApprovalRequestStatus.denied);
    }

    /**
     * After logout a new manager is built, so later calls go through new storage and API services
     * rather than the logged-out manager.
     */
    public void clearLocalData() {
        this.twilioAuthManager.logout();
        this.twilioAuthManager = this.createTwilioAuthManager();
    }

    /**
     * Works without an instance: if getInstance has never succeeded, preferences, device rows, key
     * pair and secret key are removed directly by clearStoredData.
     */
    public static void clearLocalData(Context context) {
        TwilioAuth instance = TwilioAuth.instance;
        if (instance != null) {
            instance.clearLocalData();
        } else {
            clearStoredData(context);
        }

    }

    /**
     * Apart from a null callback, failures are reported through onTOTPError rather than thrown; a
     * device whose id is empty is treated the same as no device, and the device check runs before
     * the token check.
     */
    public void getTOTP(TOTPCallback totpCallback) {
        ValidationUtils.throwIfNull(totpCallback, TwilioException.error("Invalid totpCallback", -2));
        Device device = this.twilioAuthManager.getDevice();
        if (device != null && !TextUtils.isEmpty(device.getDeviceId())) {
            if (!this.twilioAuthManager.hasStoredToken()) {
                totpCallback.onTOTPError(TwilioException.error("Looks like your device is not configured, please register this device", -3));
            } else {
                this.twilioAuthManager.requestTotp(totpCallback);
            }
        } else {
            totpCallback.onTOTPError(TwilioException.error("Looks like your device is not configured, please register this device", -3));
        }

    }

    /**
     * Unlike the other request methods, migration and device lookup run before the stored-token
     * check, so an unconfigured device can fail in ensureDeviceConfigured first.
     */
    public ApprovalRequest getRequest(String requestUUId) {
        ValidationUtils.throwIfNull(requestUUId, TwilioException.error("Invalid totpCallback", -2));
        this.twilioAuthManager.migrateIfNeeded();
        Device device = this.twilioAuthManager.getDevice();
        this.ensureDeviceConfigured(device);
        ValidationUtils.throwIfFalse(this.twilioAuthManager.hasStoredToken(), TwilioException.error("Looks like your device is not configured, please register this device", -3));

        try {
            return this.twilioAuthManager.getApprovalRequest(device.getDeviceId(), requestUUId);
        } catch (TwilioException e) {
            if (e.isDeviceDeleted()) {
                this.clearLocalData();
            }

            throw e;
        } catch (IOException e) {
            throw new TwilioException("Looks like there was an error with the request", -5);
        }
    }

    /**
     * The token check runs before the null check on request, so an unregistered device gets the
     * not-configured error even when request is null.
     */
    private void submitApprovalStatus(ApprovalRequest request, ApprovalRequestStatus status) {
        ValidationUtils.throwIfFalse(this.twilioAuthManager.hasStoredToken(), new TwilioException("Looks like your device is not configured, please register this device", -3));
        ValidationUtils.throwIfNull(request, "Invalid ApprovalRequest");
        this.twilioAuthManager.migrateIfNeeded();
        Device device = this.twilioAuthManager.getDevice();
        this.ensureDeviceConfigured(device);
        String deviceId = device.getDeviceId();

        try {
            this.twilioAuthManager.updateApprovalRequestStatus(deviceId, request, status);
        } catch (TwilioException e) {
            if (e.isDeviceDeleted()) {
                this.clearLocalData();
            }

            throw e;
        } catch (IOException e) {
            throw new TwilioException("Looks like there was an error with the request", -5);
        }
    }

    /**
     * Two checks are needed because getDeviceId can only be called once device is known to be
     * non-null; both raise the same not-configured error.
     */
    private void ensureDeviceConfigured(Device device) {
        ValidationUtils.throwIfNull(device, new TwilioException("Looks like your device is not configured, please register this device", -3));
        ValidationUtils.throwIfNull(device.getDeviceId(), new TwilioException("Looks like your device is not configured, please register this device", -3));
    }

    /**
     * The registrar shares this instance's key pair manager, so registration uses the same keys as
     * request signing in the sync service.
     */
    private DeviceRegistrar createRegistrationHandler(AuthEnvironment environment) {
        ApiWrapper<RegistrationApi> api = (new RegistrationApi.RegistrationApiFactory(this.context)).createService(environment);
        return new DeviceRegistrar(api, this.keyPairManager);
    }

    /**
     * Chooses how the sync API authenticates: a non-empty access token read with the secret key
     * gives a token-based service; otherwise a stored device with a non-empty master token gives a
     * service that works through otpGenerator and the store; with neither it returns null.
     */
    private SdkApiService createSdkHandler(Context context, AuthEnvironment environment, TokenReader tokenReader, DeviceRepository store, KeyPairManager keyPairManager, SecretKeyManager secretKeyManager, OtpGenerator otpGenerator, DeviceRegistrar deviceRegistrar) {
        String accessToken = tokenReader.readToken(secretKeyManager.getSecretKey());
        if (!TextUtils.isEmpty(accessToken)) {
            ApiWrapper<SdkApi> api = (new SdkApi.SdkApiFactory(context)).createServiceWithToken(environment, accessToken);
            return new SdkApiService(api, environment, new ApprovalRequestSigner(), keyPairManager, deviceRegistrar);
        } else {
            Device device = store != null ? store.getDevice() : null;
            if (device != null && !TextUtils.isEmpty(device.getMasterToken())) {
                ApiWrapper<SdkApi> api = (new SdkApi.SdkApiFactory(context)).createServiceWithCrypto(environment, otpGenerator, store);
                return new SdkApiService(api, environment, new ApprovalRequestSigner(), keyPairManager, deviceRegistrar);
            } else {
                return null;
            }
        }
    }

    /**
     * Each call builds a new secret key manager, cipher, database helper, repository and token
     * reader over the same context and preferences, and one registrar serves as both the
     * registration API and the sync service's registrar.
     */
    private AuthManager2 createTwilioAuthManager() {
        AuthManager2.Builder twilioSdkBuilder = new AuthManager2.Builder();
        twilioSdkBuilder.setAppId(this.appIdentifier);
        twilioSdkBuilder.setKeyPairManager(this.keyPairManager);
        SecretKeyManager secretKeyManager = SecretKeyManager.Builder.create(this.context, this.keyPairManager);
        twilioSdkBuilder.setSecretKeyManager(secretKeyManager);
        AESCipher aesCipher = new AESCipher();
        DatabaseHelper helper = new DatabaseHelper(this.context, this.preferences, aesCipher, secretKeyManager);
        DeviceDao dao = new DeviceDao(helper);
        this.storage = new DeviceRepository(dao, aesCipher, this.preferences, secretKeyManager);
        twilioSdkBuilder.setDeviceStorage(this.storage);
        TokenReader tokenStorage = new TokenReader(this.preferences);
        twilioSdkBuilder.setTokenStorage(tokenStorage);
        DeviceRegistrar registrar = this.createRegistrationHandler(this.environment);
        twilioSdkBuilder.setApi(registrar);
        // Must come after tokenStorage and storage are built, because the handler reads the access
        // token and device from them to pick its mode.
        SdkApiService syncHandler = this.createSdkHandler(this.context, this.environment, tokenStorage, this.storage, this.keyPairManager, secretKeyManager, OtpGenerator.getInstance(), registrar);
        twilioSdkBuilder.setSyncApi(syncHandler);
        return twilioSdkBuilder.build(this.context);
    }

    /**
     * Preferences are cleared and committed synchronously first; if creating the key managers then
     * throws GeneralSecurityException, the preferences stay cleared while device rows and keys
     * remain.
     */
    private static void clearStoredData(Context context) {
        SharedPreferences preferences = getPreferences(context);
        preferences.edit().clear().commit();

        try {
            KeyPairManager keyPairManager = KeyPairManager.Builder.create(context);
            SecretKeyManager secretKeyManager = SecretKeyManager.Builder.create(context, keyPairManager);
            DatabaseHelper helper = new DatabaseHelper(context, preferences, new AESCipher(), secretKeyManager);
            DeviceDao dao = new DeviceDao(helper);
            dao.deleteAllDevices();
            keyPairManager.clearKeyPair("AUTHY_keypair");
            secretKeyManager.clearSecretKey();
        } catch (GeneralSecurityException e) {
            throw new TwilioException(e.getMessage(), -1);
        }
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE, so the file is private to this app.
     */
    static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("AUTHY", 0);
    }

    /**
     * Clears only the current manager's token reader; unlike clearLocalData it leaves device
     * storage, keys and the manager itself in place.
     */
    public void clearAccessToken() {
        this.twilioAuthManager.getTokenStorage().clear();
    }
}
