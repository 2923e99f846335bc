/*
 * Has no fields; subscribers act on the event's type alone.
 */
package com.evroria.android.event;

public class HeaderNextButtonEvent {
}
