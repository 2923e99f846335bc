/*
 * Carries the session token under the key token; it takes no Context and sets no
 * authTokenMandatory flag.
 */
package com.evroria.android.api.request.params;

public class ExchangeTokenParams extends RequestParams {

    public ExchangeTokenParams(String sessionToken) {
        super();
        add("token", sessionToken);
    }

}
