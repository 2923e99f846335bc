package com.twilio.auth.internal.models.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the registration answer; a missing key leaves its field null.
 */
public class SdkRegistrationResponse {

    @SerializedName("device_id")
    @Expose
    private String deviceId;

    @SerializedName("access_token")
    @Expose
    private String accessToken;

    @SerializedName("authy_id")
    @Expose
    private String authyId;

    public String getDeviceId() {
        return deviceId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getAuthyId() {
        return authyId;
    }
}
