/*
 * Common base for Pick and Rank that holds the Gson-filled status; results compare equal when
 * their status names match, through RankStatus.equals.
 */
package com.brimezo.api;

import com.google.gson.annotations.Expose;

public abstract class Result {
    @Expose private RankStatus status;

    protected RankStatus getStatus()
    {
        return status;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Result))
            return false;
        final RankStatus cmp = ((Result) obj).status;
        // A null status on the other object makes the two unequal.
        return cmp != null && cmp.equals(status);
    }

    @Override
    public int hashCode() {
        int hash = 13;
        // 19 * 13 = 247 plus the status hash, so a null status hashes to 247.
        hash = 19 * hash + (this.status != null ? this.status.hashCode() : 0);
        return hash;
    }

    public abstract String getTld();
    public abstract String getDomainName();
}
