/*
 * Carries no data, so only its type matters to subscribers.
 */
package com.evroria.android.event;

public class LaunchCreateAddressEvent {
}
