/*
 * Builds the order-creation request from a Context: command name, current user name and the
 * encoded order details taken from the shared OrderDetailsManager.
 */
package com.evroria.android.api.request.params;

import android.content.Context;

import com.evroria.android.util.OrderDetailsManager;

public class OrderCreateParams extends RequestParams {

    private static final String COMMAND = "evroria.orders.create";

    /**
     * The constructor adds none of these three keys.
     */
    public static final String PARAM_PAYMENT_SOURCE = "Paymentsource";
    public static final String PARAM_TOKEN_ID = "TokenID";
    public static final String PARAM_PAYER_ID = "PayerID";

    public OrderCreateParams(Context context) {
        super(context);
        add("Command", COMMAND);
        add("UserName", getUsername());
        // Reads the order details once, when this object is built, so the order should be complete
        // before construction.
        add("OrderDetails", OrderDetailsManager.getManager().getOutputEncoded());
    }

}
