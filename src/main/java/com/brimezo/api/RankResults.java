/*
 * Gson target for a search response: picks and ranks start as empty lists, exact_match is
 * optional, and type tells whether the search succeeded.
 */
package com.brimezo.api;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class RankResults {
    @Expose private List<Pick> picks = new ArrayList<>();
    @Expose private List<Rank> ranks = new ArrayList<>();
    @Expose private Rank exact_match;
    @Expose private String type;

    public List<Pick> getPicks() {
        return picks;
    }

    public List<Rank> getRanks() {
        return ranks;
    }

    /**
     * Success needs type to be exactly "success"; null or any other value gives false.
     */
    public Boolean isOperationSuccess() {
        return "success".equals(this.type);
    }

    public Rank getExactMatch() {
        return exact_match;
    }
}
