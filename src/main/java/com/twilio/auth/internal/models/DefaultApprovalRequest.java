/*
 * Holds one approval request as Gson reads it from server JSON. The expiration timestamp and logos
 * sit at the top level, and almost everything else lives in the nested Transaction. Getters read
 * through transaction and replace some nulls with defaults: status becomes pending, location "",
 * flagged and encrypted false, device details an empty map. Setters reject null through
 * requireValue and write back into that same Transaction. Dates are kept as epoch seconds and
 * converted on each get and set. Transaction.fromRequest copies any ApprovalRequest into a fresh
 * Transaction that ApprovalRequestSerializer turns into JSON for signing.
 */
package com.twilio.auth.internal.models;

import com.google.gson.annotations.SerializedName;
import com.twilio.auth.external.ApprovalRequest;
import com.twilio.auth.external.ApprovalRequestLogo;
import com.twilio.auth.external.ApprovalRequestStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultApprovalRequest implements ApprovalRequest, Serializable {

    /**
     * Returned exactly as parsed, with no seconds-to-Date conversion, unlike the transaction's
     * dates; create leaves it at 0.
     */
    @SerializedName("expiration_timestamp")
    long expirationTimestamp;

    /**
     * Set either by Gson or by create; every accessor except getLogos and getExpirationTimestamp
     * dereferences it, so it must be non-null before use.
     */
    @SerializedName("transaction")
    Transaction transaction;

    /**
     * Null when the JSON has no logos key; getLogos covers that case.
     */
    @SerializedName("logos")
    List<Logo> logos;

    @Override
    public String getDeviceUuid() {
        return transaction.deviceUuid;
    }

    @Override
    public List<? extends ApprovalRequestLogo> getLogos() {
        // A null list yields a new empty list.
        return logos == null ? new ArrayList<ApprovalRequestLogo>(0) : logos;
    }

    @Override
    public String getMessage() {
        return transaction.message;
    }

    @Override
    public ApprovalRequestStatus getStatus() {
        // A status absent from the JSON is null here, so the request reads as pending.
        return orDefault(transaction.status, ApprovalRequestStatus.pending);
    }

    @Override
    public String getUuid() {
        return transaction.uuid;
    }

    @Override
    public Long getCustomerUuid() {
        // Boxed, so it can be null when the JSON omits customer_uuid.
        return transaction.customerUuid;
    }

    @Override
    public Date getCreationDate() {
        // Epoch seconds to Date; a missing createdAtTime gives null.
        return toDate(transaction.createdAtTime);
    }

    @Override
    public void setStatus(final ApprovalRequestStatus status) {
        // requireValue throws before any write, so a null argument leaves the stored status
        // unchanged; the other setters follow the same order.
        requireValue(status);
        this.transaction.status = status;
    }

    @Override
    public boolean isPending() {
        // Each is* check goes through getStatus, so a null stored status counts as pending and as
        // none of the other three.
        return ApprovalRequestStatus.pending.equals(getStatus());
    }

    @Override
    public boolean isApproved() {
        return ApprovalRequestStatus.approved.equals(getStatus());
    }

    @Override
    public boolean isDenied() {
        return ApprovalRequestStatus.denied.equals(getStatus());
    }

    @Override
    public boolean isExpired() {
        return ApprovalRequestStatus.expired.equals(getStatus());
    }

    @Override
    public Map<String, String> getDetails() {
        // Unlike getDeviceDetails, this returns null when the JSON lacked the map; the same holds
        // for hidden and requester details.
        return transaction.details;
    }

    @Override
    public Map<String, String> getHiddenDetails() {
        return transaction.hiddenDetails;
    }

    @Override
    public Map<String, String> getRequesterDetails() {
        return transaction.requesterDetails;
    }

    @Override
    public Map<String, String> getDeviceDetails() {
        // When deviceDetails is absent, each call returns a new HashMap that is not stored, so
        // entries put into it are lost; setDeviceDetails keeps a map.
        return orEmptyMap(transaction.deviceDetails);
    }

    @Override
    public long getExpirationTimestamp() {
        return expirationTimestamp;
    }

    @Override
    public void setDeviceDetails(final Map<String, String> deviceDetails) {
        requireValue(deviceDetails);
        this.transaction.deviceDetails = deviceDetails;
    }

    @Override
    public Date getSigningTime() {
        // Null until setSigningTime runs or the JSON carries device_signing_time.
        return toDate(transaction.deviceSigningTime);
    }

    @Override
    public void setSigningTime(final Date signingTime) {
        requireValue(signingTime);
        // Stores whole seconds only: a Date of 1500 ms is stored as 1, and getSigningTime then
        // returns a Date of 1000 ms.
        this.transaction.deviceSigningTime = toEpochSeconds(signingTime);
    }

    @Override
    public String getLocation() {
        return orDefault(transaction.deviceGeolocation, "");
    }

    @Override
    public void setLocation(final String location) {
        requireValue(location);
        this.transaction.deviceGeolocation = location;
    }

    @Override
    public String getReason() {
        return transaction.reason;
    }

    @Override
    public void setReason(final String reason) {
        requireValue(reason);
        this.transaction.reason = reason;
    }

    @Override
    public boolean isFlagged() {
        // Unboxes with false as the fallback, so an absent flag never throws on unboxing.
        return orDefault(transaction.flagged, false);
    }

    @Override
    public void setFlagged(boolean flagged) {
        // The parameter is a primitive, so there is no null to reject here.
        this.transaction.flagged = flagged;
    }

    @Override
    public boolean isEncrypted() {
        return orDefault(transaction.encrypted, false);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses only the uuid, matching equals; a null uuid gives 31 * 1 + 0 = 31.
        result = prime * result + ((this.getUuid() == null) ? 0 : this.getUuid().hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // Comparing exact classes means a subclass instance never equals a DefaultApprovalRequest.
        if (o == null || getClass() != o.getClass()) return false;
        final DefaultApprovalRequest that = (DefaultApprovalRequest) o;
        // Only the transaction uuid is compared, so two copies with different statuses or details
        // are equal.
        return this.transaction.uuid.equals(that.transaction.uuid);
    }

    private static Map<String, String> orEmptyMap(final Map<String, String> map) {
        return orDefault(map, new HashMap<String, String>());
    }

    private static Date toDate(Long seconds) {
        // Converts seconds to milliseconds, for example 90 becomes a Date at 90000 ms.
        return seconds == null ? null : new Date(seconds * 1000);
    }

    private static Long toEpochSeconds(final Date date) {
        // Integer division drops the milliseconds, for example 1999 ms becomes 1 second.
        return date == null ? null : date.getTime() / 1000;
    }

    private static void requireValue(final Object o) {
        if (o == null) {
            throw new IllegalArgumentException("Value cannot be null");
        }
    }

    /**
     * Builds a request whose fields are all non-null except deviceSigningTime; expirationTimestamp
     * keeps its default 0, and createdAtTime is the current time in seconds.
     */
    public static DefaultApprovalRequest create(final String uuid, final Long customerUuid) {
        final DefaultApprovalRequest request = new DefaultApprovalRequest();
        request.logos = new ArrayList<Logo>();
        request.transaction = new Transaction();

        request.transaction.deviceGeolocation = "";
        request.transaction.status = ApprovalRequestStatus.pending;
        request.transaction.createdAtTime = toEpochSeconds(new Date());
        request.transaction.message = "";
        request.transaction.details = new HashMap<String, String>();
        request.transaction.hiddenDetails = new HashMap<String, String>();
        request.transaction.requesterDetails = new HashMap<String, String>();
        request.transaction.deviceDetails = new HashMap<String, String>();
        // Stays null until setSigningTime runs.
        request.transaction.deviceSigningTime = null;
        request.transaction.uuid = uuid;
        request.transaction.customerUuid = customerUuid;
        request.transaction.reason = "";
        request.transaction.flagged = false;
        request.transaction.encrypted = false;
        return request;
    }

    private static <T> T orDefault(T value, T defaultValue) {
        // The default is evaluated by the caller even when value is non-null.
        return value == null ? defaultValue : value;
    }

    /**
     * One logo as the server sends it: its JSON fields by name.
     */
    public static class Logo extends HashMap<String, Object> implements ApprovalRequestLogo {
    }

    /**
     * Gson maps each field by its SerializedName both when parsing and in
     * ApprovalRequestSerializer, so renaming a key changes both the parsed input and the signed
     * payload.
     */
    public static class Transaction implements Serializable{
        @SerializedName("details")
        Map<String, String> details;

        @SerializedName("hidden_details")
        Map<String, String> hiddenDetails;

        @SerializedName("requester_details")
        Map<String, String> requesterDetails;

        @SerializedName("message")
        String message;

        @SerializedName("status")
        ApprovalRequestStatus status;

        @SerializedName("uuid")
        String uuid;

        @SerializedName("customer_uuid")
        Long customerUuid;

        /**
         * Seconds since the epoch, converted through toDate and toEpochSeconds.
         */
        @SerializedName("created_at_time")
        Long createdAtTime;

        @SerializedName("device_geolocation")
        String deviceGeolocation;

        @SerializedName("device_signing_time")
        Long deviceSigningTime;

        @SerializedName("device_details")
        Map<String, String> deviceDetails;

        @SerializedName("reason")
        String reason;

        /**
         * Boxed, so an absent key stays null rather than false.
         */
        @SerializedName("flagged")
        Boolean flagged;

        @SerializedName("encrypted")
        Boolean encrypted;

        // transient: excluded from serialization
        private transient String deviceUuid;

        /**
         * Snapshot of request with the given status in place of its own. Signing and creation
         * dates are converted to seconds; a missing date stays null.
         */
        public static Transaction fromRequest(final ApprovalRequest request, ApprovalRequestStatus status) {
            final Transaction t = new Transaction();
            t.message = request.getMessage();
            // The maps are assigned as returned, with no copy made here.
            t.details = request.getDetails();
            t.hiddenDetails = request.getHiddenDetails();
            t.requesterDetails = request.getRequesterDetails();
            // For a DefaultApprovalRequest source this is never null, because getDeviceDetails
            // substitutes an empty map.
            t.deviceDetails = request.getDeviceDetails();
            t.deviceSigningTime = toEpochSeconds(request.getSigningTime());
            t.deviceGeolocation = request.getLocation();
            t.uuid = request.getUuid();
            t.customerUuid = request.getCustomerUuid();
            t.createdAtTime = toEpochSeconds(request.getCreationDate());
            // The status passed in replaces the request's own, so the payload can carry a decision
            // before setStatus is called.
            t.status = status;
            t.reason = request.getReason();
            t.flagged = request.isFlagged();
            t.encrypted = request.isEncrypted();
            return t;
        }
    }
}
