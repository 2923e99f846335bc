package com.twilio.auth.internal.models.api;

/**
 * Answer of the soft token check; callers only look at the HTTP status.
 */
public class SoftCheckResponse {
}
