/*
 * Adds only the current username, with no domain named, and requires an unexpired access token.
 */
package com.evroria.android.api.request.params;

import android.content.Context;

public class GetDomainDetailsParams extends RequestParams {

    public GetDomainDetailsParams(Context context) {
        super(context);
        add("username", getUsername());
        authTokenMandatory = true;
    }
}
