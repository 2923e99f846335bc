/*
 * Wraps one approval request for delivery over the event bus. The request is set in the
 * constructor and only read afterwards.
 */
package com.evroria.android.event;

import com.twilio.auth.external.ApprovalRequest;

public class ReceiveApprovalRequestsEvent {

    //approval request provided by the twilio SDK
    private ApprovalRequest mApprovalRequest;

    public ApprovalRequest getApprovalRequest() {
        return mApprovalRequest;
    }

    public ReceiveApprovalRequestsEvent(ApprovalRequest approvalRequest){
        mApprovalRequest = approvalRequest;
    }

}
