package com.twilio.auth.external;

/**
 * A logo attached to an approval request.
 */
public interface ApprovalRequestLogo {
}
