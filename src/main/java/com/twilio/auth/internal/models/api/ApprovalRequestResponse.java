/*
 * Gson envelope for a single approval request reply, which pairs the approval_request object,
 * parsed as a DefaultApprovalRequest, with a success flag.
 */
package com.twilio.auth.internal.models.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.twilio.auth.internal.models.DefaultApprovalRequest;

public class ApprovalRequestResponse {

    @SerializedName("approval_request")
    @Expose
    private DefaultApprovalRequest approvalRequest;

    /**
     * Boxed, so it is null when the reply has no success key.
     */
    @SerializedName("success")
    @Expose
    private Boolean success;

    public DefaultApprovalRequest getApprovalRequest() {
        return approvalRequest;
    }

    public void setApprovalRequest(DefaultApprovalRequest approvalRequest) {
        this.approvalRequest = approvalRequest;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }
}
