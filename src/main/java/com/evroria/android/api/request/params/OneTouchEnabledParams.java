/*
 * One-touch parameters that also send the caller's mobile device id.
 */
package com.evroria.android.api.request.params;

import android.content.Context;

public class OneTouchEnabledParams extends OneTouchParams {

    public OneTouchEnabledParams(Context context, String mobileDeviceId) {
        super(context);
        // An empty id adds no field at all.
        if (mobileDeviceId.length() > 0)
            add(PARAM_MOBILE_DEVICE_ID, mobileDeviceId);
    }
}
