/*
 * Calls the registration endpoints: it registers this device by sending its stored public key in
 * PEM form, and it fetches a device's moving factor. Each call runs synchronously on the caller's
 * thread via execute(). On a 2xx status it returns the parsed body; otherwise it throws the
 * TwilioException that ErrorMapper builds from the server's error body.
 */
package com.twilio.auth.internal.authy.api;

import com.zendetra.commonandroid.internal.crypto.storage.KeyPairManager;
import com.twilio.auth.internal.util.EncodingUtils;
import com.twilio.auth.internal.models.api.NonAuthSyncResponse;
import com.twilio.auth.internal.models.api.SdkRegistrationResponse;
import com.twilio.auth.internal.models.api.ServerError;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PublicKey;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Response;

public class DeviceRegistrar {

    private final Converter<ResponseBody, ServerError> errorConverter;
    private final KeyPairManager keyPairManager;
    private final RegistrationApi registrationApi;


    public DeviceRegistrar(ApiWrapper<RegistrationApi> apiWrapper,
                           KeyPairManager keyPairManager){
        this.registrationApi = apiWrapper.getApi();
        this.keyPairManager = keyPairManager;
        this.errorConverter = apiWrapper.getErrorConverter();
    }

    /**
     * The key pair must already exist under the alias "AUTHY_keypair", the same alias
     * SdkApiService uses to sign approval requests, so registration and signing share one key
     * pair. Any GeneralSecurityException from loading it propagates to the caller.
     */
    public SdkRegistrationResponse registerDevice(String verificationToken,
                                              String uuid,
                                              String notificationToken)
                                              throws GeneralSecurityException, IOException {
        PublicKey publicKey = keyPairManager.getKeyPair("AUTHY_keypair").getPublic();
        String serializedPublicKey = EncodingUtils.toPem(publicKey);

        Response<SdkRegistrationResponse> response = registrationApi.registerDevice(verificationToken, serializedPublicKey, uuid, notificationToken).execute();

        if (response.isSuccessful()){
            return response.body();
        }
        else {
            throw ErrorMapper.toTwilioException(errorConverter, response);
        }
    }

    /**
     * SdkApiService calls this to check the device clock when the server answers with error
     * 60092's sibling code 60043.
     */
    public NonAuthSyncResponse getMovingFactor(String deviceId) throws IOException {
        Response<NonAuthSyncResponse> response = registrationApi.getMovingFactor(deviceId).execute();

        if (response.isSuccessful()){
            return response.body();
        }
        else {
            throw ErrorMapper.toTwilioException(errorConverter, response);
        }
    }

}
