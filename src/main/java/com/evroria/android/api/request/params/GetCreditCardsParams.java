/*
 * Sends the current username and requires an unexpired access token, which ApiRequest checks
 * first.
 */
package com.evroria.android.api.request.params;

import android.content.Context;

public class GetCreditCardsParams extends RequestParams {

    public GetCreditCardsParams(Context context) {
        super(context);
        add("username", getUsername());
        authTokenMandatory = true;
    }
}
