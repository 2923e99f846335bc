/*
 * Builds a JSON body of cart key, username, amount and a defaults object holding the address block
 * and auto_renew true. Unlike the checkout params it sends no promo code or extended attributes.
 * amount is sent only when setAmount ran with a non-null value.
 */
package com.evroria.android.api.request.params;

import android.content.Context;

import com.evroria.android.util.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class GetStripeUrlParams extends RequestParams {
    public static final String PARAM_CART_KEY = "cart_key";
    public static final String PARAM_DEFAULTS = "defaults";
    public static final String PARAM_AMOUNT = "amount";
    public static final String PARAM_AUTO_RENEW = "auto_renew";
    private String amount;

    public GetStripeUrlParams(Context context) {
        super(context);
        // ApiRequest checks token expiry before sending.
        authTokenMandatory = true;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }


    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(PARAM_CART_KEY, Utility.getCartKey(context));

            jsonObject.put("username", getUsername());

            jsonObject.put(PARAM_AMOUNT, amount);

            JSONObject defaultJsonObject = new JSONObject();

            Utility.addAddressBlock(context, defaultJsonObject);

            defaultJsonObject.put(PARAM_AUTO_RENEW, true);

            jsonObject.put(PARAM_DEFAULTS, defaultJsonObject);

        } catch (JSONException e) {
            // Errors are printed; the keys added so far are still returned.
            e.printStackTrace();
        }

        return jsonObject;
    }


}
