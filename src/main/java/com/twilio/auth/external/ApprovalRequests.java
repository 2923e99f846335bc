package com.twilio.auth.external;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.twilio.auth.internal.models.DefaultApprovalRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Helper class for receiving approval requests.
 */
public class ApprovalRequests {

    @SerializedName("pending")
    @Expose
    private List<DefaultApprovalRequest> pending;
    @SerializedName("approved")
    @Expose
    private List<DefaultApprovalRequest> approved;
    @SerializedName("denied")
    @Expose
    private List<DefaultApprovalRequest> denied;
    @SerializedName("expired")
    @Expose
    private List<DefaultApprovalRequest> expired;

    public ApprovalRequests() {
    }

    /**
     * Returns a list filled with pending ApprovalRequest items
     *
     * @return a list with pending ApprovalRequests
     */
    public List<ApprovalRequest> getPending() {
        // Gson leaves a field null when its key is missing from the JSON, so each getter replaces
        // null with an empty list. Callers can then iterate without a null check.
        if (pending == null) {
            pending = new ArrayList<>();
        }
        // Returns a read-only view, so callers cannot add or remove items. unmodifiableList takes
        // a list of a subtype, which lets the DefaultApprovalRequest list be returned as a list of
        // ApprovalRequest.
        return Collections.unmodifiableList(pending);
    }

    /**
     * Returns a list filled with approved ApprovalRequest items
     *
     * @return a list with approved ApprovalRequests
     */
    public List<ApprovalRequest> getApproved() {
        if (approved == null) {
            approved = new ArrayList<>();
        }
        return Collections.unmodifiableList(approved);
    }

    /**
     * Returns a list filled with denied ApprovalRequest items
     *
     * @return a list with denied ApprovalRequests
     */
    public List<ApprovalRequest> getDenied() {
        if (denied == null) {
            denied = new ArrayList<>();
        }
        return Collections.unmodifiableList(denied);
    }

    /**
     * Returns a list filled with expired ApprovalRequest items
     *
     * @return a list with expired ApprovalRequests
     */
    public List<ApprovalRequest> getExpired() {
        if (expired == null) {
            expired = new ArrayList<>();
        }
        return Collections.unmodifiableList(expired);
    }

    /**
     * This method scans the pending, approved, denied and expired list for the approval request with the UUID that is passed
     *
     * @param approvalRequestId The uuid of the approval request
     * @return The approvalRequest with that UUID, or null if not found
     */
    public ApprovalRequest getApprovalRequestById(String approvalRequestId) {
        // Lists are searched in the order pending, approved, denied, expired. If a UUID appears in
        // more than one list, the first match wins. Going through the getters also turns null
        // lists into empty ones.
        for (List<ApprovalRequest> requests : Arrays.asList(getPending(), getApproved(), getDenied(), getExpired())) {
            for (ApprovalRequest req : requests) {
                // The id is the receiver here, so a null id throws NullPointerException. A request
                // whose UUID is null just never matches.
                if (approvalRequestId.equals(req.getUuid())) {
                    return req;
                }
            }
        }
        return null;
    }
}
