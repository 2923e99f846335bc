/*
 * One-touch parameters for registering a device, adding its name and device id beside the auth
 * token.
 */
package com.evroria.android.api.request.params;

import android.content.Context;

public class RegisterDeviceParams extends OneTouchParams {

    public RegisterDeviceParams(Context context, String name, String deviceId) {
        super(context);
        add(PARAM_NAME, name);
        add(PARAM_DEVICE_ID, deviceId);
    }
}
