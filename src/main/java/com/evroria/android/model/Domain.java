/*
 * Holds one row of the domain list, a registered domain or a pending transfer, filled through
 * setters by the parsers and carried between screens as a Parcelable. The parcel constructor and
 * writeToParcel walk the seventeen fields in the same order, because a Parcel is read back by
 * position, and CREATOR rebuilds instances through that constructor. getExpiresDate turns the
 * expires text into a Date by trying each known form in turn, and NotificationManager.sync
 * combines that date with type and id to schedule reminders.
 */
package com.evroria.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A registered domain (type 0) or a pending transfer (type 1). It travels between screens in
 * Intents, so every field is parcelled.
 */
public class Domain implements Parcelable {
    /**
     * Forms of the expiry date: the API's ISO dates (any time part after the date is ignored)
     * and the legacy XML API's US dates.
     */
    private static final String[] EXPIRES_FORMATS = {"yyyy-MM-dd", "MM/dd/yyyy"};

    /**
     * Starts at 0, so a Domain built with the no-argument constructor counts as a registered
     * domain; reminders are scheduled only for type 0.
     */
    private Integer type = 0;
    /**
     * Boxed and possibly null; a Domain without an id gets no reminder, and the id is the
     * reminder's PendingIntent request code, so each domain's alarm is keyed by it.
     */
    private Integer id;
    private String name;
    private String user;
    private boolean isExpired;
    /** Written by the parsers as "locked" and by the detail screen as "registrar lock". */
    private boolean registrarLock;
    private boolean autoRenew;
    private boolean whoisGuard;
    private boolean whoisGuardAlloted;
    private String created;
    private String expires;
    private String transferDate;
    private String orderId;
    private String statusId;
    /**
     * Starts empty so getStatus on a new Domain gives "" instead of null.
     */
    private String status = "";
    private String statusDate;
    private String description;

    public Domain() {
    }

    protected Domain(Parcel in) {
        // Integers go through readValue and writeValue, which carry null where readInt would not;
        // every read here mirrors the write at the same position in writeToParcel, so a new field
        // must be added to both at the same place.
        type = (Integer) in.readValue(Integer.class.getClassLoader());
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        name = in.readString();
        user = in.readString();
        // Booleans travel as ints: writeToParcel writes 1 or 0, and any non-zero value reads back
        // as true.
        isExpired = in.readInt() != 0;
        registrarLock = in.readInt() != 0;
        autoRenew = in.readInt() != 0;
        whoisGuard = in.readInt() != 0;
        whoisGuardAlloted = in.readInt() != 0;
        created = in.readString();
        expires = in.readString();
        transferDate = in.readString();
        orderId = in.readString();
        statusId = in.readString();
        status = in.readString();
        statusDate = in.readString();
        description = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(type);
        dest.writeValue(id);
        dest.writeString(name);
        dest.writeString(user);
        dest.writeInt(isExpired ? 1 : 0);
        dest.writeInt(registrarLock ? 1 : 0);
        dest.writeInt(autoRenew ? 1 : 0);
        dest.writeInt(whoisGuard ? 1 : 0);
        dest.writeInt(whoisGuardAlloted ? 1 : 0);
        dest.writeString(created);
        dest.writeString(expires);
        dest.writeString(transferDate);
        dest.writeString(orderId);
        dest.writeString(statusId);
        dest.writeString(status);
        dest.writeString(statusDate);
        dest.writeString(description);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to flag.
        return 0;
    }

    public static final Creator<Domain> CREATOR = new Creator<Domain>() {
        @Override
        public Domain createFromParcel(Parcel in) {
            return new Domain(in);
        }

        @Override
        public Domain[] newArray(int size) {
            return new Domain[size];
        }
    };

    public Integer getType() {
        return type;
    }

    /**
     * Takes an int, so this setter can never leave type null.
     */
    public void setType(int type) {
        this.type = type;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public boolean getIsExpired() {
        return isExpired;
    }

    public void setIsExpired(boolean isExpired) {
        this.isExpired = isExpired;
    }

    public void setIsLocked(boolean isLocked) {
        this.registrarLock = isLocked;
    }

    public boolean getRegistrarLock() {
        return registrarLock;
    }

    public void setRegistrarLock(boolean registrarLock) {
        this.registrarLock = registrarLock;
    }

    public boolean getAutoRenew() {
        return autoRenew;
    }

    public void setAutoRenew(boolean autoRenew) {
        this.autoRenew = autoRenew;
    }

    public boolean getHasWhoisGuard() {
        return whoisGuard;
    }

    public void setWhoisGuard(boolean whoisGuard) {
        this.whoisGuard = whoisGuard;
    }

    public boolean getWhoisGuardAlloted() {
        return whoisGuardAlloted;
    }

    public void setWhoisGuardAlloted(boolean whoisGuardAlloted) {
        this.whoisGuardAlloted = whoisGuardAlloted;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getExpires() {
        return expires;
    }

    public void setExpires(String expires) {
        this.expires = expires;
    }

    /**
     * The expiry date read from the expires text, or null when it is absent or in no known form.
     */
    public Date getExpiresDate() {
        // A missing expires returns null at once rather than reaching parse.
        if (expires == null) {
            return null;
        }
        // Forms are tried in array order and the first that parses wins; US-style text fails the
        // ISO pattern where it expects a dash, so it falls through to the second form.
        for (String format : EXPIRES_FORMATS) {
            try {
                // SimpleDateFormat is not thread-safe, so a fresh one is made per attempt;
                // Locale.US keeps parsing independent of the device locale, and the result is
                // midnight of that day in the device's default time zone.
                return new SimpleDateFormat(format, Locale.US).parse(expires);
            } catch (ParseException ignored) {
                // try the next form
            }
        }
        // Reached only when every form threw ParseException.
        return null;
    }

    public void setTransferDate(String transferDate) {
        this.transferDate = transferDate;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setStatusId(String statusId) {
        this.statusId = statusId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setStatusDate(String statusDate) {
        this.statusDate = statusDate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
