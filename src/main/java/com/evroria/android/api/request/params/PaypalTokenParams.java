/*
 * Builds the JSON body for requesting a PayPal token: the cart key, the current username, the
 * amount given to setAmount, and a defaults object with the address block and auto-renew on. The
 * amount must be set before toJson is called, or it is left out.
 */
package com.evroria.android.api.request.params;

import android.content.Context;

import com.evroria.android.util.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class PaypalTokenParams extends RequestParams {
    public static final String PARAM_CART_KEY = "cart_key";
    public static final String PARAM_DEFAULTS = "defaults";
    public static final String PARAM_AUTO_RENEW = "auto_renew";
    public static final String PARAM_AMOUNT = "amount";
    private String amount;

    public PaypalTokenParams(Context context) {
        super(context);
        authTokenMandatory = true;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(PARAM_CART_KEY, Utility.getCartKey(context));
            json.put(PARAM_NEW_USERNAME, getUsername());
            json.put(PARAM_AMOUNT, amount);
            JSONObject defaultsJson = new JSONObject();
            // Unlike the order preview, this passes true as the third argument to addAddressBlock.
            Utility.addAddressBlock(context, defaultsJson, true);
            defaultsJson.put(PARAM_AUTO_RENEW, true);
            json.put(PARAM_DEFAULTS, defaultsJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }
}
