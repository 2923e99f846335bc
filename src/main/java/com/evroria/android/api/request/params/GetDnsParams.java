/*
 * Adds username only when getUsername returns non-null; token expiry is still checked before
 * sending.
 */
package com.evroria.android.api.request.params;

import android.content.Context;

public class GetDnsParams extends RequestParams {

    public GetDnsParams(Context context) {
        super(context);

        if(getUsername() != null) {
            add("username", getUsername());
        }

        authTokenMandatory = true;
    }
}
