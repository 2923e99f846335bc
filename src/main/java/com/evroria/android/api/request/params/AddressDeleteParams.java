/*
 * Adds the current username and marks the access token as required, so ApiRequest checks expiry
 * first.
 */
package com.evroria.android.api.request.params;

import android.content.Context;

public class AddressDeleteParams extends RequestParams {

    public AddressDeleteParams(Context context) {
        super(context);

        add("username", getUsername());

        authTokenMandatory = true;
    }
}
