/*
 * Builds the parameters for the pricing command, always asking for domain-type product pricing for
 * the current user.
 */
package com.evroria.android.api.request.params;

import android.content.Context;

public class GetPricingParams extends RequestParams {

    private static final String GET_PRICING_COMMAND = "evroria.users.getPricing";

    private static final String PARAM_PRODUCT_TYPE = "ProductType";
    private static final String PRODUCT_TYPE = "DOMAIN";

    /**
     * Private, so every instance comes from the Context constructor and carries the command, user
     * name and product type.
     */
    private GetPricingParams()  {    }

    public GetPricingParams(Context context) {
        super(context);
        add("Command", GET_PRICING_COMMAND);
        add("UserName", getUsername());
        add(PARAM_PRODUCT_TYPE, PRODUCT_TYPE);
    }
}
