/*
 * Wraps SdkApi calls in blocking methods that return parsed results or throw TwilioException. Each
 * method runs its call with execute() and returns the body on a 2xx status. Failures go through
 * toError, which reads the ServerError body and, for code 60043, asks DeviceRegistrar for the
 * server's moving factor to tell clock drift from other failures. Approval updates are signed
 * through ApprovalRequestSigner with the key pair stored under "AUTHY_keypair". initialize
 * replaces the service passed to the constructor with one built with the OTP interceptor.
 */
package com.twilio.auth.internal.authy.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.zendetra.commonandroid.external.TwilioException;
import com.zendetra.commonandroid.internal.crypto.storage.KeyPairManager;
import com.zendetra.commonandroid.internal.util.HexEncoder;
import com.twilio.auth.external.ApprovalRequest;
import com.twilio.auth.external.ApprovalRequestStatus;
import com.twilio.auth.external.ApprovalRequests;
import com.twilio.auth.internal.AuthEnvironment;
import com.twilio.auth.internal.core.otp.OtpGenerator;
import com.twilio.auth.internal.core.otp.TimeSync;
import com.twilio.auth.internal.models.signing.ApprovalRequestSigner;
import com.twilio.auth.internal.models.api.AppIds;
import com.twilio.auth.internal.models.api.ApprovalRequestResponse;
import com.twilio.auth.internal.models.api.ApprovalRequestsResponse;
import com.twilio.auth.internal.models.api.MigrateDeviceResponse;
import com.twilio.auth.internal.models.api.NonAuthSyncResponse;
import com.twilio.auth.internal.models.api.ServerError;
import com.twilio.auth.internal.models.api.SoftCheckResponse;
import com.twilio.auth.internal.models.api.SyncResponse;
import com.twilio.auth.internal.models.api.UpdateApprovalRequestResponse;
import com.twilio.auth.internal.models.session.App;
import com.twilio.auth.internal.models.session.Device;
import com.twilio.auth.internal.storage.DeviceRepository;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Response;

public class SdkApiService {

    /**
     * Not final because initialize replaces it, together with errorConverter, with the OTP-backed
     * service.
     */
    private SdkApi sdkApi;
    private final AuthEnvironment config;
    private final ApprovalRequestSigner approvalSigner;
    private final KeyPairManager keyPairManager;
    private Converter<ResponseBody, ServerError> errorConverter;
    private final DeviceRegistrar registration;

    public SdkApiService(ApiWrapper<SdkApi> apiWrapper,
                         AuthEnvironment config,
                         ApprovalRequestSigner approvalSigner,
                         KeyPairManager keyPairManager,
                         DeviceRegistrar registration){
        this.sdkApi = apiWrapper.getApi();
        this.config = config;
        this.approvalSigner = approvalSigner;
        this.keyPairManager = keyPairManager;
        this.errorConverter = apiWrapper.getErrorConverter();
        this.registration = registration;
    }

    /**
     * Overwrites the status of each request in the list with the given status.
     */
    private static void setStatuses(List<ApprovalRequest> approvalRequests, ApprovalRequestStatus status) {
        for (ApprovalRequest request : approvalRequests) {
            request.setStatus(status);
        }
    }

    public ApprovalRequests getApprovalRequests(String deviceId,
                                                Long appId,
                                                Long since,
                                                Long until,
                                                List<ApprovalRequestStatus> apiStatuses) throws IOException {

        // A null status list stays null, so the statuses[] filter is omitted.
        List<String> statuses = toStatusStrings(apiStatuses);

        Response<ApprovalRequestsResponse> response = sdkApi.getApprovalRequests(deviceId, appId, since, until, statuses).execute();

        if (response.isSuccessful()) {
            ApprovalRequestsResponse approvalRequestsResponse = response.body();

            // A 2xx response can still report failure in its success flag, which yields the
            // generic -5 error.
            if (approvalRequestsResponse.getSuccess()) {
                ApprovalRequests result = approvalRequestsResponse.getApprovalRequests();

                // A missing approval-request set is replaced by an empty one, so a successful call
                // never returns null. Otherwise each request's status is set from the group the
                // server put it in.
                if (result != null) {
                    applyStatuses(result);
                }
                else {
                    result = new ApprovalRequests();
                }
                return result;
            }
            else {
                throw TwilioException.error("Looks like there was an error with the request", -5);
            }
        }
        else {
            throw toError(deviceId, response);
        }
    }

    /**
     * Fills in these fields before signing so the signer receives them: the signing time is set to
     * now, flagged is cleared, and a null reason becomes "".
     */
    public void updateApprovalRequest(String deviceId, ApprovalRequest approvalRequest) throws IOException {
        approvalRequest.setSigningTime(new Date());
        approvalRequest.setFlagged(false);

        if (approvalRequest.getReason() == null){
            approvalRequest.setReason("");
        }

        try {
            Pair signature = approvalSigner.signRequest(approvalRequest.getStatus(),
                    approvalRequest,
                    getKeyPair().getPrivate());

            // The signer returns the encoded request in first and the signature in second. They
            // are passed on as signature, then encoded request, matching the parameter order of
            // SdkApi.updateApprovalRequest.
            String signedApprovalRequest = (String) signature.first;
            String stringSignature = (String) signature.second;

            Response<UpdateApprovalRequestResponse> response = sdkApi.updateApprovalRequest(
                    deviceId,
                    approvalRequest.getUuid(),
                    stringSignature,
                    signedApprovalRequest).execute();

            // A successful update returns nothing; only failures are reported, by throwing.
            if (!response.isSuccessful()){
                throw toError(deviceId, response);
            }
        } catch (GeneralSecurityException e) {
            throw TwilioException.error("Error getting private key", -8);
        }
    }

    public void setPushToken( String deviceId, String pushToken) throws IOException {
        Response<Void> response = sdkApi.setPushToken(deviceId, pushToken).execute();
        if (!response.isSuccessful()) {
            throw toError(deviceId, response);
        }
    }

    /**
     * The apps are wrapped in AppIds and sent as the JSON body.
     */
    public SyncResponse syncDevice(String authyId, String deviceId, List<App> apps) throws IOException {
        Response<SyncResponse> response = sdkApi.syncDevice(authyId, deviceId, new AppIds(apps)).execute();
        if (response.isSuccessful()){
            return response.body();
        }
        else {
            throw toError(deviceId, response);
        }
    }

    public SoftCheckResponse checkSoftToken(App app, String deviceId) throws IOException {
        // Both the app id path value and the sha query value come from the app's token.
        Response<SoftCheckResponse> response = sdkApi.softTokenCheck(deviceId, app.getToken().getAppId(), app.getToken().getSha()).execute();

        if  (! response.isSuccessful()){
            throw toError(deviceId, response);
        }

        return response.body();
    }

    public SoftCheckResponse checkSoftTokenHashed(Device device, String token) throws IOException {
        // The token is hashed with HexEncoder.computeHash, so only the hash is sent as sha.
        String hashedToken = HexEncoder.computeHash(token);

        // The device id fills both the device path and, parsed as a long, the app id path. A
        // non-numeric id throws NumberFormatException before any request is made.
        Response<SoftCheckResponse> response = sdkApi.softTokenCheck(device.getDeviceId(), Long.parseLong(device.getDeviceId()), hashedToken).execute();

        if  (response.isSuccessful()){
            return response.body();
        }

        throw toError(device.getDeviceId(), response);
    }

    public ApprovalRequest getApprovalRequest(String deviceId, String uuid) throws IOException {
        Response<ApprovalRequestResponse> response = sdkApi.getApprovalRequest(deviceId, uuid).execute();
        if  (response.isSuccessful()){
            ApprovalRequestResponse approvalResponse = response.body();
            // As in getApprovalRequests, a 2xx response with success false becomes the generic -5
            // error.
            if (approvalResponse.getSuccess()) {
                return approvalResponse.getApprovalRequest();
            }
            else {
                throw TwilioException.error("Looks like there was an error with the request", -5);
            }
        }
        else {
            throw toError(deviceId, response);
        }
    }

    /**
     * Converts each status with toString(). A null list maps to null so Retrofit omits the
     * parameter, and an empty list stays empty.
     */
    private List<String> toStatusStrings(List<ApprovalRequestStatus> apiStatuses) {
        if (apiStatuses == null){
            return null;
        }

        List<String> statuses = new ArrayList<>();

        for (ApprovalRequestStatus status : apiStatuses) {
            statuses.add(status.toString());
        }
        return statuses;
    }

    private KeyPair getKeyPair() throws GeneralSecurityException {
        return keyPairManager.getKeyPair("AUTHY_keypair");
    }

    /**
     * Error code 60092 means the device was deleted (-4). For 60043 the device clock is checked:
     * if it is in sync the generic -5 error is returned, otherwise -12. Any other non-empty server
     * message is passed through with -5. If the error body cannot be converted, or the clock-check
     * request throws IOException, the generic -5 error is returned instead.
     */
    private TwilioException toError(String deviceId, Response<?> response) {
        try {
            ServerError error = errorConverter.convert(response.errorBody());
            if (error.getErrorCode() == 60092) {
                return TwilioException.error("Looks like your device was deleted, please register again", -4);
            } else if (error.getErrorCode() == 60043) {
                if (isClockInSync(deviceId)) {
                    return defaultError();
                }
                else {
                    return TwilioException.error("Looks like your device's time is our of sync", -12);
                }
            } else if (!TextUtils.isEmpty(error.getMessage())) {
                return TwilioException.error(error.getMessage(), -5);
            }
            else {
                return defaultError();
            }
        }
        catch (IOException e){
            return defaultError();
        }
    }

    private TwilioException defaultError() {
        return TwilioException.error("Looks like there was an error with the request", -5);
    }


    /**
     * The server groups requests by status, and each group is stamped with its matching status.
     */
    private void applyStatuses(ApprovalRequests approvalRequests) {
        setStatuses(approvalRequests.getApproved(), ApprovalRequestStatus.approved);
        setStatuses(approvalRequests.getDenied(), ApprovalRequestStatus.denied);
        setStatuses(approvalRequests.getExpired(), ApprovalRequestStatus.expired);
        setStatuses(approvalRequests.getPending(), ApprovalRequestStatus.pending);
    }

    /**
     * Returns the body without checking the status code, and Retrofit's body() is null for a
     * non-2xx response. A network IOException is logged and also gives null, so callers get null
     * for any failure.
     */
    public MigrateDeviceResponse migrateDevice(String deviceId, String version, String accessToken, String fromVersion) {
        try {
            Response<MigrateDeviceResponse> response = (sdkApi.migrateDevice(deviceId, version, accessToken, fromVersion).execute());
            return response.body();
        } catch (IOException e) {
            Log.d("SDK migration", String.valueOf(e));
        }

        return null;
    }

    /**
     * Fetches the moving factor from the registration endpoint and passes it to
     * TimeSync.syncAndCheck. The clock counts as in sync when that returns false.
     */
    private boolean isClockInSync(String deviceId) throws IOException {
        NonAuthSyncResponse response = registration.getMovingFactor(deviceId);

        return !TimeSync.syncAndCheck(response.getMovingFactor().longValue());
    }

    /**
     * Replaces the service and error converter from the constructor with ones whose client adds
     * OTPs to every request. OtpInterceptor reads the device only when a request is sent, so the
     * device must be stored by the first request, not by this call.
     */
    public void initialize(Context context, DeviceRepository deviceRepository) {
        ApiWrapper<SdkApi> apiWrapper = createService(context, deviceRepository);

        this.sdkApi = apiWrapper.getApi();
        this.errorConverter = apiWrapper.getErrorConverter();

    }

    /**
     * Builds a fresh factory on each call, so repeated calls don't pile interceptors onto one
     * shared list.
     */
    ApiWrapper<SdkApi> createService(Context context, DeviceRepository deviceRepository){
        return new SdkApi.SdkApiFactory(context).createServiceWithCrypto(config, OtpGenerator.getInstance(), deviceRepository);
    }


}
