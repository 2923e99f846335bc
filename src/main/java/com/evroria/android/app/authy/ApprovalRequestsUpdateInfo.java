/*
 * Carries an approval-request result and a list of statuses together as one value. Both references
 * are stored as given in final fields and returned unchanged by the getters, with no null check.
 */
package com.evroria.android.app.authy;

import com.twilio.auth.external.ApprovalRequestStatus;
import com.twilio.auth.external.ApprovalRequests;

import java.util.List;

public class ApprovalRequestsUpdateInfo {
    private final ApprovalRequests approvalRequests;
    private final List<ApprovalRequestStatus> statusList;

    public ApprovalRequestsUpdateInfo(ApprovalRequests approvalRequests, List<ApprovalRequestStatus> statusList) {
        this.approvalRequests = approvalRequests;
        this.statusList = statusList;
    }

    public List<ApprovalRequestStatus> getStatusList() {
        return statusList;
    }

    public ApprovalRequests getApprovalRequests() {
        return approvalRequests;
    }
}
