/*
 * Builds the JSON body for changing a domain's nameservers. It sends the current username, whether
 * custom nameservers are used, and the nameserver array if one was set.
 */
package com.evroria.android.api.request.params;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateDnsParams extends RequestParams {

    private static final String PARAM_CUSTOM = "custom";
    private static final String PARAM_NAMESERVERS = "nameservers";
    private JSONArray nameservers;
    /**
     * This defaults to false, so an unset flag is sent as false.
     */
    private boolean custom = false;

    public UpdateDnsParams(Context context) {
        super(context);
        authTokenMandatory = true;
    }

    public void setNameservers(JSONArray nameservers) {
        this.nameservers = nameservers;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(PARAM_NEW_USERNAME, getUsername());
            json.put(PARAM_CUSTOM, custom);
            // With no array set, the nameservers key is omitted rather than sent empty.
            if (nameservers != null)
                json.put(PARAM_NAMESERVERS, nameservers);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }
}
