/*
 * Gson envelope for a list reply, which pairs the approval_requests payload, parsed as
 * ApprovalRequests, with a success flag.
 */
package com.twilio.auth.internal.models.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.twilio.auth.external.ApprovalRequests;

public class ApprovalRequestsResponse {

    @SerializedName("approval_requests")
    @Expose
    private ApprovalRequests approvalRequests;

    /**
     * Boxed, so it is null when the reply has no success key.
     */
    @SerializedName("success")
    @Expose
    private Boolean success;

    public ApprovalRequests getApprovalRequests() {
        return approvalRequests;
    }

    public void setApprovalRequests(ApprovalRequests approvalRequests) {
        this.approvalRequests = approvalRequests;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

}
