/*
 * Builds the JSON body for a checkout paid through PayPal. It has the same cart key, username,
 * optional promo_code and defaults block as the funds checkout, plus token_id and payer_id. Both
 * ids must be set through their setters before toJson runs, since that is the only place they are
 * read.
 */
package com.evroria.android.api.request.params;

import android.content.Context;

import com.evroria.android.util.CartManager;
import com.evroria.android.util.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckoutWithPaypalParams extends RequestParams {

    public static final String PARAM_CART_KEY = "cart_key";
    public static final String PARAM_PROMO_CODE = "promo_code";
    public static final String PARAM_DEFAULTS = "defaults";
    public static final String PARAM_AUTO_RENEW = "auto_renew";
    public static final String PARAM_EXTENDED_ATTRIBUTES = "extended_attributes";
    public static final String PARAM_TOKEN_ID = "token_id";
    public static final String PARAM_PAYER_ID = "payer_id";
    private String tokenId;
    private String payerId;

    public CheckoutWithPaypalParams(Context context) {
        super(context);
        authTokenMandatory = true;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    public void setPayerId(String payerId) {
        this.payerId = payerId;
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(PARAM_CART_KEY, Utility.getCartKey(context));

            jsonObject.put("username", getUsername());

            // A null tokenId or payerId removes the key instead of sending JSON null, as put with
            // null does in org.json.
            jsonObject.put(PARAM_TOKEN_ID, tokenId);

            jsonObject.put(PARAM_PAYER_ID, payerId);

            if (CartManager.getManager().getCoupon() != null) {
                jsonObject.put(PARAM_PROMO_CODE, CartManager.getManager().getCoupon());
            }

            JSONObject defaultJsonObject = new JSONObject();

            Utility.addAddressBlock(context, defaultJsonObject);

            defaultJsonObject.put(PARAM_AUTO_RENEW, true);
            // extended_attributes is read from CartManager when toJson runs, so cart changes made
            // after construction are included.
            defaultJsonObject.put(PARAM_EXTENDED_ATTRIBUTES, CartManager.getManager().getExtendedAttributes());

            jsonObject.put(PARAM_DEFAULTS, defaultJsonObject);


        } catch (JSONException e) {
            // Failures are printed and the partly built object is returned.
            e.printStackTrace();
        }

        return jsonObject;
    }
}
