/*
 * Builds the JSON body for changing the cart. It sends the cart key captured at construction, plus
 * the action, domain name, duration and whois guard flag set through the setters. The key is read
 * once in the constructor, so a later change to the stored cart key does not reach an existing
 * instance.
 */
package com.evroria.android.api.request.params;

import android.content.Context;

import com.evroria.android.util.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateCartParams extends RequestParams {
    public static final String PARAM_CART_KEY = "cart_key";
    public static final String PARAM_ACTION = "action";
    public static final String PARAM_NAME = "name";
    public static final String PARAM_DURATION = "duration";
    public static final String PARAM_WHOIS_GUARD = "whois_guard";

    private String cartKey;
    private String action;
    private String domain;
    private Integer duration;
    private Boolean whoisGuard;

    public UpdateCartParams(Context context) {
        super(context);
        cartKey = Utility.getCartKey(context);
        authTokenMandatory = true;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public void setWhoisGuard(Boolean whoisGuard) {
        this.whoisGuard = whoisGuard;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // The cart key is left out when none is stored. The other fields are object types, so
            // any unset one is null and org.json omits its key.
            if (cartKey != null)
                json.put(PARAM_CART_KEY, cartKey);
            json.put(PARAM_ACTION, action);
            json.put(PARAM_NAME, domain);
            json.put(PARAM_DURATION, duration);
            json.put(PARAM_WHOIS_GUARD, whoisGuard);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }
}
