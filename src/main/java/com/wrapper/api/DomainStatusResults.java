package com.wrapper.api;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class DomainStatusResults {
    /**
     * Empty when the response omits the key.
     */
    @Expose private List<DomainStatus> status = new ArrayList<>();

    public List<DomainStatus> getStatus() {
        return status;
    }
}
