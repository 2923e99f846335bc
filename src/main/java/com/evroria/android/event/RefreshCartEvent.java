package com.evroria.android.event;

/**
 * No fields; any instance can stand for any other.
 */
public class RefreshCartEvent {

    //stub event class for EventBus pattern
}
