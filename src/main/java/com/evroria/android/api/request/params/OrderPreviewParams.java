/*
 * Builds the JSON body for an order preview from shared app state rather than from form fields. It
 * sends the cart key, the current username and any coupon held by the cart manager. A nested
 * defaults object holds the address block, auto-renew switched on and the cart's extended
 * attributes.
 */
package com.evroria.android.api.request.params;

import android.content.Context;

import com.evroria.android.util.CartManager;
import com.evroria.android.util.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderPreviewParams extends RequestParams {

    public static final String PARAM_CART_KEY = "cart_key";
    public static final String PARAM_PROMO_CODE = "promo_code";
    public static final String PARAM_DEFAULTS = "defaults";
    public static final String PARAM_AUTO_RENEW = "auto_renew";
    public static final String PARAM_EXTENDED_ATTRIBUTES = "extended_attributes";

    public OrderPreviewParams(Context context) {
        super(context);
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(PARAM_CART_KEY, Utility.getCartKey(context));
            json.put(PARAM_NEW_USERNAME, getUsername());
            // The promo code is only sent when the cart holds a coupon.
            if (CartManager.getManager().getCoupon() != null) {
                json.put(PARAM_PROMO_CODE, CartManager.getManager().getCoupon());
            }
            JSONObject defaultsJson = new JSONObject();
            Utility.addAddressBlock(context, defaultsJson);
            defaultsJson.put(PARAM_AUTO_RENEW, true);
            defaultsJson.put(PARAM_EXTENDED_ATTRIBUTES, CartManager.getManager().getExtendedAttributes());
            json.put(PARAM_DEFAULTS, defaultsJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }
}
