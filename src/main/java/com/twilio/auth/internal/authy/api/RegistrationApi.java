/*
 * Retrofit description of the registration endpoints, plus a factory that builds them on the
 * shared ApiClient stack. That stack carries the user agent, API key and logging interceptors but
 * no OTP or access-token interceptor.
 */
package com.twilio.auth.internal.authy.api;

import android.content.Context;

import com.twilio.auth.internal.AuthEnvironment;
import com.twilio.auth.internal.models.api.NonAuthSyncResponse;
import com.twilio.auth.internal.models.api.SdkRegistrationResponse;
import com.twilio.auth.internal.models.api.ServerError;

import java.lang.annotation.Annotation;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface RegistrationApi {


    /**
     * Form-encoded, so ApiKeyInterceptor adds api_key to the body rather than the URL.
     */
    @FormUrlEncoded
    @PUT("/json/sdk/registrations")
    Call<SdkRegistrationResponse> registerDevice(
            @Field("registration_token") String registrationToken,
            @Field("public_key") String publicKey,
            @Field("device_uuid") String deviceUuid,
            @Field("push_token") String pushToken);

    /**
     * A GET without a body, so the API key goes into the query string.
     */
    @GET("/json/devices/{deviceId}/non_auth_sync")
    Call<NonAuthSyncResponse> getMovingFactor(
            @Path("deviceId") String deviceId);

    class RegistrationApiFactory extends ApiClient {

        public RegistrationApiFactory(Context context){
            super(context);
        }

        /**
         * The error converter comes from the same Retrofit instance, so it uses the same Gson
         * setup as the service.
         */
        public ApiWrapper<RegistrationApi> createService(AuthEnvironment config){
            Retrofit retrofit = buildRetrofit(config);
            Converter<ResponseBody, ServerError> errorConverter = retrofit.responseBodyConverter(ServerError.class, new Annotation[0]);
            RegistrationApi registrationApi = retrofit.create(RegistrationApi.class);
            return new ApiWrapper<>(registrationApi, errorConverter);
        }

    }
}
