/*
 * Builds the whois lookup request with the command name and current user name. The constructor
 * does not add the domain-name key.
 */
package com.evroria.android.api.request.params;

import android.content.Context;

public class WhoisParams extends RequestParams {

    private static final String GET_WHOIS_COMMAND = "evroria.domains.getwhois";

    public static final String PARAM_DOMAIN_NAME = "DomainName";

    public WhoisParams(Context context) {
        super(context);
        add("Command", GET_WHOIS_COMMAND);
        add("UserName", getUsername());
    }
}
