/*
 * Exposes one public Context field, which stays null until the poster assigns it.
 */
package com.evroria.android.event;

import android.content.Context;

public class HttpUnauthorizedEvent {
    public Context context;
}
