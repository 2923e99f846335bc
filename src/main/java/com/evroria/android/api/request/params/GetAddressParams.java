/*
 * Builds the request parameters for the address-info command from a Context, adding the command
 * name and the current user name and setting authTokenMandatory to true.
 */
package com.evroria.android.api.request.params;

import android.content.Context;

public class GetAddressParams extends RequestParams {

    private static String COMMAND = "evroria.users.address.getInfo";

    /**
     * The constructor does not add this key itself.
     */
    public static String PARAM_ADDRESS_ID = "AddressId";

    public GetAddressParams(Context context)  {
        super(context);
        add("Command", COMMAND);
        add("UserName", getUsername());

        authTokenMandatory = true;
    }

}
