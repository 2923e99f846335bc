package com.evroria.android.event;

/**
 * No fields; every instance is interchangeable with any other.
 */
public class TotalAmountAvailabilityEvent {
    //stub class for EventBus pattern
}
