/*
 * Search pick filled by Gson, which works out its domain name from the status name, then the
 * aftermarket listing, then its own domain field, in that order.
 */
package com.brimezo.api;

import com.google.gson.annotations.Expose;

public class Pick extends Result {

    @Expose private String type;
    @Expose private String domain;
    @Expose private String tld;
    @Expose private String name;
    @Expose private Integer priority;
    @Expose private Aftermarket aftermarket;

    public Boolean isDomain() {
        return "domain".equals(this.type);
    }

    @Override
    public String getTld() {
        // Only domain-type picks report a TLD, preferring name over tld; any other type, including
        // a null type, gives null.
        return isDomain() ? (name != null ? name : tld) : null;
    }

    @Override
    public String getDomainName() {
        // Empty strings fall through to the next source, and when nothing is set the result is ""
        // rather than null.
        if (getStatus() != null && getStatus().getName() != null)
            return getStatus().getName();
        else if (aftermarket != null && aftermarket.getDomain() != null && aftermarket.getDomain().length() > 0)
            return aftermarket.getDomain();
        else if (domain != null && domain.length() > 0)
            return domain;
        else
            return "";
    }
}
