/*
 * Form parameters for changing a domain contact, seeded with the current username and marked as
 * needing auth.
 */
package com.evroria.android.api.request.params;

import android.content.Context;

public class UpdateDomainContactParams extends RequestParams {
    public static final String PARAM_ADDRESS_ID = "address_id";

    public UpdateDomainContactParams(Context context) {
        super(context);
        this.add(PARAM_NEW_USERNAME, getUsername());
        authTokenMandatory = true;
    }
}
