package com.evroria.android.event;

/**
 * No fields; every instance is interchangeable with any other.
 */
public class HeaderActionBarCloseEvent {

    //stub event class for EventBus pattern

}
