/*
 * Ranked search result whose identity is its domain field, overriding Result's status-based
 * equality and hashing.
 */
package com.brimezo.api;

import com.google.gson.annotations.Expose;

public class Rank extends Result {
    @Expose private String domain;
    @Expose private String tld;

    @Override
    public String getTld() {
        return tld;
    }

    @Override
    public String getDomainName() {
        // Falls back to the status name when domain is null; status must then be non-null or this
        // throws.
        return domain != null ? domain : getStatus().getName();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Rank))
            return false;
        String cmp = ((Rank) obj).domain;
        // A null domain on the other object is never equal, so a Rank without a domain is not
        // equal even to itself.
        return cmp != null && cmp.equals(this.domain);
    }

    @Override
    public int hashCode() {
        // Uses domain alone to match equals.
        return domain != null ? domain.hashCode() : 0;
    }

}
