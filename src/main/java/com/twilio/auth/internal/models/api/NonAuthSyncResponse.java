/*
 * Gson model of a non-authenticated sync reply, with a moving factor and a flag asking for a
 * health check.
 */
package com.twilio.auth.internal.models.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NonAuthSyncResponse {

    @SerializedName("moving_factor")
    @Expose
    private Long movingFactor;

    /**
     * A primitive, so a missing key leaves it false.
     */
    @SerializedName("needs_health_check")
    @Expose
    private boolean needsHealthCheck;

    public Long getMovingFactor() {
        return movingFactor;
    }

    public void setMovingFactor(Long movingFactor) {
        this.movingFactor = movingFactor;
    }

    public boolean needsHealthCheck() {
        return needsHealthCheck;
    }

    public void setNeedsHealthCheck(boolean needsHealthCheck) {
        this.needsHealthCheck = needsHealthCheck;
    }
}
