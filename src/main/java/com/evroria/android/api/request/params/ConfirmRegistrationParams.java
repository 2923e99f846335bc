/*
 * Adds deviceId as device_id and authyDeviceId as authy_device_id on top of the OneTouchParams
 * base.
 */
package com.evroria.android.api.request.params;

import android.content.Context;

public class ConfirmRegistrationParams extends OneTouchParams {
    public ConfirmRegistrationParams(Context context, String deviceId, String authyDeviceId) {
        super(context);
        add("device_id", deviceId);
        add("authy_device_id", authyDeviceId);
    }
}
