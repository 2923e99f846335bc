/*
 * Carries no fields, so subscribers on the event bus react to its type alone.
 */
package com.evroria.android.event;

public class AccessTokenReceivedEvent {
}
