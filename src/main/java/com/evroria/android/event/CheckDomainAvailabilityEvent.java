package com.evroria.android.event;

/**
 * No fields; every instance is interchangeable, so one can be reused.
 */
public class CheckDomainAvailabilityEvent {
    //stub class for EventBus pattern
}
