package com.evroria.android.event;

/**
 * Carries no data; posting the event is the whole signal.
 */
public class RefreshDomainSearchEvent {
    //stub class for EventBus pattern
}
