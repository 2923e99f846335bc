package com.wrapper.api;

import com.google.gson.annotations.Expose;

public class DomainStatus {
    @Expose private String domain;
    /**
     * Space-separated status words; "undelegated inactive" means the domain is free.
     */
    @Expose private String status;

    public String getDomain() {
        return domain;
    }

    public String getStatus() {
        return status;
    }
}
