/*
 * Carries the current username; ApiRequest checks token expiry before the call goes out.
 */
package com.evroria.android.api.request.params;

import android.content.Context;

public class GetDomainListParams extends RequestParams {

    public GetDomainListParams(Context context) {
        super(context);
        add("username", getUsername());
        authTokenMandatory = true;
    }
}
