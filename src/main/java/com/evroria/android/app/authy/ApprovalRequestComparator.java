package com.evroria.android.app.authy;

import com.twilio.auth.external.ApprovalRequest;
import com.twilio.auth.external.ApprovalRequestStatus;

import java.util.Comparator;
import java.util.Date;

/**
 * Orders approval requests by status (pending, approved, denied, expired), then newest first.
 * Requests without a status or a creation date come last in their group.
 */
public class ApprovalRequestComparator implements Comparator<ApprovalRequest> {

    @Override
    public int compare(ApprovalRequest first, ApprovalRequest second) {
        int byStatus = Integer.compare(rank(first.getStatus()), rank(second.getStatus()));
        if (byStatus != 0) {
            return byStatus;
        }
        Date firstDate = first.getCreationDate();
        Date secondDate = second.getCreationDate();
        if (firstDate == null || secondDate == null) {
            return firstDate == secondDate ? 0 : (firstDate == null ? 1 : -1);
        }
        return secondDate.compareTo(firstDate);
    }

    private static int rank(ApprovalRequestStatus status) {
        // The enum declares pending, approved, denied, expired in display order.
        return status == null ? ApprovalRequestStatus.values().length : status.ordinal();
    }
}
