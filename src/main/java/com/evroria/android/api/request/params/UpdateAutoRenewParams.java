/*
 * Holds the desired auto-renew setting and sends it, with the current username, as a JSON body.
 */
package com.evroria.android.api.request.params;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateAutoRenewParams extends RequestParams {
    private static final String PARAM_AUTO_RENEW = "auto_renew";
    private boolean autoRenew;

    public UpdateAutoRenewParams(Context context) {
        super(context);
        // The username is also added as a form pair, though toJson builds its body from scratch
        // and reads it again.
        this.add(PARAM_NEW_USERNAME, getUsername());
        authTokenMandatory = true;
    }

    public void setAutoRenew(boolean autoRenew) {
        this.autoRenew = autoRenew;
    }

    public boolean getAutoRenew() {
        return autoRenew;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(PARAM_NEW_USERNAME, getUsername());
            // This is false until setAutoRenew is called.
            json.put(PARAM_AUTO_RENEW, autoRenew);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }
}
