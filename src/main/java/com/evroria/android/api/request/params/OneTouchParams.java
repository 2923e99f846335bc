/*
 * Base for one-touch requests: marks the auth token mandatory and adds it under the token key at
 * construction.
 */
package com.evroria.android.api.request.params;

import android.content.Context;

class OneTouchParams extends RequestParams {

    OneTouchParams(Context context) {
        super(context);
        authTokenMandatory = true;
        this.add(PARAM_TOKEN, getXNcplAuth());
    }
}
