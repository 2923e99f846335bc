/*
 * Holds optional since and until bounds for filtering approval requests; the nested Builder chains
 * setters, and build copies both values into a new TimeInterval.
 */
package com.twilio.auth.external;

/**
 * Time interval filter for retrieving approval requests.
 */
public class TimeInterval {

    /**
     * A bound stays null if its setter is never called, and AuthManager2 then sends null for it.
     */
    private Long since;
    private Long until;

    private TimeInterval(Builder builder) {
        this.since = builder.since;
        this.until = builder.until;
    }

    public Long getSince() {
        return since;
    }

    public Long getUntil() {
        return until;
    }

    public static final class Builder {

        private Long since;
        private Long until;

        public Builder() {
        }

        public Builder setSince(Long since) {
            this.since = since;
            return this;
        }

        public Builder setUntil(Long until) {
            this.until = until;
            return this;
        }

        /**
         * Each call returns a fresh object, so later setter calls leave earlier results unchanged.
         */
        public TimeInterval build() {
            return new TimeInterval(this);
        }
    }
}
