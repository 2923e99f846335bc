/*
 * Adds deviceId under device_id on top of the OneTouchParams base.
 */
package com.evroria.android.api.request.params;

import android.content.Context;

public class GetAuthyRegistrationTokenParams extends OneTouchParams {
    public GetAuthyRegistrationTokenParams(Context context, String deviceId) {
        super(context);
        add("device_id", deviceId);
    }
}
