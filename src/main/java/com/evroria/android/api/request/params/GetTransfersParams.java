/*
 * Sends the current username; ApiRequest refuses the call once the access token has expired.
 */
package com.evroria.android.api.request.params;

import android.content.Context;

public class GetTransfersParams extends RequestParams {

    public GetTransfersParams(Context context) {
        super(context);
        add("username", getUsername());
        authTokenMandatory = true;
    }

}
