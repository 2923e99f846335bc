/*
 * Declares the accessors for one approval request: identifiers, message, logos, status with its
 * four checks, detail maps and timing. Six members have setters (status, device details, signing
 * time, location, reason, flagged); the rest can only be read through this type.
 */
package com.twilio.auth.external;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * One approval request as the app sees it; DefaultApprovalRequest is the Gson-mapped
 * implementation.
 */
public interface ApprovalRequest {

    String getDeviceUuid();

    List<? extends ApprovalRequestLogo> getLogos();

    String getMessage();

    ApprovalRequestStatus getStatus();

    String getUuid();

    Long getCustomerUuid();

    Date getCreationDate();

    void setStatus(ApprovalRequestStatus status);

    boolean isPending();

    boolean isApproved();

    boolean isDenied();

    boolean isExpired();

    Map<String, String> getDetails();

    Map<String, String> getHiddenDetails();

    Map<String, String> getRequesterDetails();

    Map<String, String> getDeviceDetails();

    /**
     * A primitive long, unlike the Date used for creation and signing time.
     */
    long getExpirationTimestamp();

    void setDeviceDetails(Map<String, String> deviceDetails);

    Date getSigningTime();

    void setSigningTime(Date signingTime);

    String getLocation();

    void setLocation(String location);

    String getReason();

    void setReason(String reason);

    boolean isFlagged();

    void setFlagged(boolean flagged);

    boolean isEncrypted();
}
