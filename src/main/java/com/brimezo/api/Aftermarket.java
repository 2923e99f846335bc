/*
 * Gson-mapped aftermarket listing nested inside a search pick; only its domain is read, by
 * Pick.getDomainName as a fallback.
 */
package com.brimezo.api;

import com.google.gson.annotations.Expose;

public class Aftermarket {

    @Expose private String username;
    @Expose private String type;
    @Expose private String domain;
    @Expose private float price;
    @Expose private String status;
    @Expose private Boolean fast_transfer;


    public String getDomain() {
        return domain;
    }
}
