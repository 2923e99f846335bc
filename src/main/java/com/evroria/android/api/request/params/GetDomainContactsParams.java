/*
 * Sends the username and the sld argument as domain_name, and requires an unexpired access token.
 */
package com.evroria.android.api.request.params;

import android.content.Context;

public class GetDomainContactsParams extends RequestParams {

    public GetDomainContactsParams(Context context, String sld) {
        super(context);
        add("username", getUsername());
        add("domain_name", sld);
        authTokenMandatory = true;
    }
}
