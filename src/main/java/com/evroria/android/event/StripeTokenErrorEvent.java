/*
 * Carries no fields, so subscribers react to its type alone.
 */
package com.evroria.android.event;

public class StripeTokenErrorEvent {
}
