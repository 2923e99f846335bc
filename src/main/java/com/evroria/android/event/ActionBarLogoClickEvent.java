/*
 * Has no fields; delivery by type is the whole signal.
 */
package com.evroria.android.event;

public class ActionBarLogoClickEvent {
}
