package com.twilio.auth.external;

/**
 * The constant names are the wire values: Gson reads and writes them as the JSON status, and
 * toString() gives the statuses[] query values.
 */
public enum ApprovalRequestStatus {
    pending,
    approved,
    denied,
    expired
}
