/*
 * Holds a PEM header name and value that are compared by content, with null fields allowed. Two
 * headers are equal when both fields match, and two nulls count as a match. hashCode follows the
 * same rule and treats null as 1, so equal headers hash alike.
 */
package com.twilio.auth.internal.core.crypto.pem;

public class PemHeader {
    private String name;
    private String value;

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.value;
    }

    public int hashCode() {
        return stringHash(this.name) + (31 * stringHash(this.value));
    }

    public boolean equals(Object o) {
        if (!(o instanceof PemHeader)) {
            return false;
        }

        PemHeader other = (PemHeader) o;
        return other == this || (stringEquals(this.name, other.name) && stringEquals(this.value, other.value));
    }

    private int stringHash(String s) {
        if (s == null) {
            return 1;
        }

        return s.hashCode();
    }

    private boolean stringEquals(String s1, String s2) {
        if (s1 == s2) {
            return true;
        }

        if (s1 != null && s2 != null) {
            return s1.equals(s2);
        }
        return false;
    }

}
