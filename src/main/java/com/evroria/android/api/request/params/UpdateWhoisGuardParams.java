package com.evroria.android.api.request.params;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the WhoisGuard flag and the username as JSON, with the forwarding email when one is set.
 */
public class UpdateWhoisGuardParams extends RequestParams {
    private static final String PARAM_WHOIS_GUARD = "whois_guard";
    private static final String PARAM_EMAIL = "email";
    private boolean whoisGuard;
    private String email;

    public UpdateWhoisGuardParams(Context context) {
        super(context);
        authTokenMandatory = true;
    }

    public void setWhoisGuard(boolean whoisGuard) {
        this.whoisGuard = whoisGuard;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(PARAM_NEW_USERNAME, getUsername());
            json.put(PARAM_WHOIS_GUARD, whoisGuard);
            // A null email is left out of the body.
            json.put(PARAM_EMAIL, email);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }
}
