/*
 * Builds the payment-token request: the command name, the current user name and the encoded order
 * details from OrderDetailsManager, with authTokenMandatory set to true.
 */
package com.evroria.android.api.request.params;

import android.content.Context;

import com.evroria.android.util.OrderDetailsManager;

public class PaymentsCreateTokenParams extends RequestParams {

    private static final String COMMAND = "evroria.orders.payments.createtoken";

    /**
     * Key names for the payment source and amount, which the constructor itself does not add.
     */
    public static final String SOURCE = "Source";
    public static final String AMOUNT = "Amount";

    public PaymentsCreateTokenParams(Context context) {

        super(context);
        add("Command", COMMAND);
        add("UserName", getUsername());
        add("OrderDetails", OrderDetailsManager.getManager().getOutputEncoded());

        authTokenMandatory = true;
    }
}
