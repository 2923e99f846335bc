/*
 * Callbacks that a host supplies to the approval list for approve, deny, device registration and
 * info taps.
 */
package com.evroria.android.app.authy;

import com.twilio.auth.external.ApprovalRequest;

public interface ApprovalRequestSelectedListener {
    void onApproveRequest(ApprovalRequest approvalRequest);

    void onDenyRequest(ApprovalRequest approvalRequest);

    void onRegisterDevice();

    void onShowInfo(String userName);
}
