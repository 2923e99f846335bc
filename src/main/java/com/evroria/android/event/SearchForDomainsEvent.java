package com.evroria.android.event;

/**
 * No fields; subscribers react to the event type alone.
 */
public class SearchForDomainsEvent {
    //stub class for EventBus pattern
}
