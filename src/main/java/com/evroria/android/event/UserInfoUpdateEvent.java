package com.evroria.android.event;

/**
 * Carries no user data; subscribers must fetch any details themselves.
 */
public class UserInfoUpdateEvent {

    //stub event class for EventBus pattern
}
