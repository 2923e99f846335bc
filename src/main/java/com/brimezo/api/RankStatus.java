/*
 * Availability, premium flag and reason for a searched domain, with equality and hashing keyed
 * only on name so that Result can compare entries by it.
 */
package com.brimezo.api;

import com.google.gson.annotations.Expose;

public class RankStatus {
    @Expose private Boolean available;
    @Expose private Boolean premium;
    @Expose private String reason;
    @Expose private String name;
    @Expose private String lookupType;

    public Boolean getAvailable() {
        return available;
    }

    public String getReason() {
        return reason;
    }

    public Boolean getPremium() {
        return premium;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof RankStatus))
            return false;
        String cmp = ((RankStatus) obj).name;
        // A null name is never equal, even to the same object, while hashCode still gives 17 * 7 +
        // 0 = 119 for it.
        return cmp != null && cmp.equals(this.name);
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 17 * hash + (this.name != null ? this.name.hashCode() : 0);
        return hash;
    }
}
