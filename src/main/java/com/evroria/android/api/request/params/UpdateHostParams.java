/*
 * Form parameters for updating a host record, seeded with the current username and marked as
 * needing auth. The key constants name the record fields.
 */
package com.evroria.android.api.request.params;

import android.content.Context;

public class UpdateHostParams extends RequestParams {
    public static final String PARAM_NAME = "name";
    public static final String PARAM_TYPE = "type";
    public static final String PARAM_VALUE = "value";
    public static final String PARAM_TTL = "ttl";
    public static final String PARAM_MX_PREF = "mx_pref";

    public UpdateHostParams(Context context) {
        super(context);
        this.add(PARAM_NEW_USERNAME, getUsername());
        authTokenMandatory = true;
    }
}
