/*
 * Parses a received approval request with Gson and checks that an entry of its logos list can be
 * cast to a Map that keeps the logo url. It also checks that a request built with create has no
 * signing time.
 */
package com.twilio.auth.internal.models;

import com.google.gson.Gson;
import com.twilio.auth.external.ApprovalRequestLogo;

import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class DefaultApprovalRequestTest {

    @Test
    public void logosReadAsLogosAndAnUnsignedRequestHasNoSigningTime() {
        DefaultApprovalRequest received = new Gson().fromJson("{\"transaction\":{\"uuid\":\"r1\"},"
                + "\"logos\":[{\"res\":\"default\",\"url\":\"https://example.com/logo.png\"}]}", DefaultApprovalRequest.class);
        ApprovalRequestLogo logo = received.getLogos().get(0);
        // The cast to Map would throw ClassCastException unless the parsed logo object is a Map.
        assertEquals("https://example.com/logo.png", ((Map<?, ?>) logo).get("url"));

        DefaultApprovalRequest created = DefaultApprovalRequest.create("r2", 7L);
        assertNull(created.getSigningTime());
    }
}
