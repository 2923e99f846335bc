/*
 * Retrofit description of the device endpoints: push token, app sync, approval requests and their
 * updates, soft-token checks and device migration. Its factory builds the service on the ApiClient
 * stack, adding either an OTP interceptor or an access-token header before the client is built. It
 * pairs the service with a ServerError converter from the same Retrofit instance.
 */
package com.twilio.auth.internal.authy.api;

import android.content.Context;

import com.twilio.auth.internal.AuthEnvironment;
import com.twilio.auth.internal.core.otp.OtpGenerator;
import com.twilio.auth.internal.models.api.AppIds;
import com.twilio.auth.internal.models.api.ApprovalRequestResponse;
import com.twilio.auth.internal.models.api.ApprovalRequestsResponse;
import com.twilio.auth.internal.models.api.MigrateDeviceResponse;
import com.twilio.auth.internal.models.api.ServerError;
import com.twilio.auth.internal.models.api.SoftCheckResponse;
import com.twilio.auth.internal.models.api.SyncResponse;
import com.twilio.auth.internal.models.api.UpdateApprovalRequestResponse;
import com.twilio.auth.internal.storage.DeviceRepository;

import java.lang.annotation.Annotation;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface SdkApi {

    /**
     * Form-encoded, so the API key is appended to the form body.
     */
    @FormUrlEncoded
    @POST("/json/device/{device_id}/push/register")
    Call<Void> setPushToken(@Path("device_id") String deviceId, @Field("device_token") String pushToken);

    /**
     * AppIds is sent as a JSON body, which is not a FormBody, so the API key goes into the query
     * string.
     */
    @POST("/json/users/{authy_id}/devices/{device_id}/apps/sync")
    Call<SyncResponse> syncDevice(@Path("authy_id") String authyId,
                   @Path("device_id") String deviceId,
                   @Body AppIds appIds);

    @GET("/json/devices/{device_id}/approval_requests/{uuid}")
    Call<ApprovalRequestResponse> getApprovalRequest(
            @Path("device_id") String deviceId,
            @Path("uuid") String uuid);

    @GET("/json/devices/{device_id}/approval_requests")
    Call<ApprovalRequestsResponse> getApprovalRequests(
            @Path("device_id") String deviceId,
            @Query("app_id") Long appId,
            @Query("since") Long since,
            @Query("until") Long until,
            @Query("statuses[]") List<String> statuses);

    /**
     * Sends the encoded approval request together with its signature in a form body, so the API
     * key joins the same form.
     */
    @FormUrlEncoded
    @PUT("/json/devices/{device_id}/approval_requests/{approvalRequestUUID}")
    Call<UpdateApprovalRequestResponse> updateApprovalRequest(
            @Path("device_id") String deviceId,
            @Path("approvalRequestUUID") String approvalRequestUUID,
            @Field("signature") String signature,
            @Field("base64_one_touch_req") String encodedApprovalRequest);

    /**
     * sha is sent as a query parameter next to the API key.
     */
    @GET("/json/devices/{device_id}/soft_tokens/{app_id}/check")
    Call<SoftCheckResponse> softTokenCheck(
            @Path("device_id") String deviceId,
            @Path("app_id") Long appId,
            @Query("sha") String sha);

    /**
     * The access token travels as a query parameter here, apart from the X-Authy-Access-Token
     * header that createServiceWithToken adds.
     */
    @GET("/json/devices/{deviceId}/migrations/{version}")
    Call<MigrateDeviceResponse> migrateDevice(@Path("deviceId") String deviceId,
                                              @Path("version") String version,
                                              @Query("access_token") String accessToken,
                                              @Query("from_version") String fromVersion);

    class SdkApiFactory extends ApiClient {

        public SdkApiFactory(Context context){
            super(context);
        }

        /**
         * Adds OtpInterceptor before buildRetrofit, so it runs ahead of the API-key and logging
         * interceptors. The interceptor list belongs to this factory instance, so any further
         * create call on the same instance keeps what earlier calls added.
         */
        public ApiWrapper<SdkApi> createServiceWithCrypto(AuthEnvironment config,
                                                          OtpGenerator generator,
                                                          DeviceRepository deviceRepository){

            addInterceptor(new OtpInterceptor(generator, deviceRepository));
            Retrofit retrofit = buildRetrofit(config);
            SdkApi sdkApi = retrofit.create(SdkApi.class);
            Converter<ResponseBody, ServerError> errorConverter =
                    retrofit.responseBodyConverter(ServerError.class, new Annotation[0]);

            return new ApiWrapper<>(sdkApi, errorConverter);
        }

        /**
         * Builds the same way as createServiceWithCrypto but authenticates with a fixed access
         * token in a header instead of per-request OTPs.
         */
        public ApiWrapper<SdkApi> createServiceWithToken(AuthEnvironment config,  String accessToken){

            addInterceptor(new AccessTokenInterceptor(accessToken));
            Retrofit retrofit = buildRetrofit(config);
            SdkApi sdkApi = retrofit.create(SdkApi.class);
            Converter<ResponseBody, ServerError> errorConverter =
                    retrofit.responseBodyConverter(ServerError.class, new Annotation[0]);

            return new ApiWrapper<>(sdkApi, errorConverter);
        }
    }
}
