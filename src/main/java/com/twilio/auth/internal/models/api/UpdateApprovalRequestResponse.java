package com.twilio.auth.internal.models.api;

/**
 * Answer of an approval request update; callers only look at the HTTP status.
 */
public class UpdateApprovalRequestResponse {
}
