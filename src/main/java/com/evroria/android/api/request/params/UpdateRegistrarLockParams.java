/*
 * Holds one lock flag, set before sending, and builds a two-key JSON body from it plus the name
 * that getUsername in RequestParams returns.
 */
package com.evroria.android.api.request.params;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the registrar lock flag and the username as JSON.
 */
public class UpdateRegistrarLockParams extends RequestParams {
    private static final String PARAM_REGISTRAR_LOCK = "registrar_lock";
    /**
     * Defaults to false, so a flag that was never set sends an unlock.
     */
    private boolean lock;

    public UpdateRegistrarLockParams(Context context) {
        super(context);
        // This request demands an access token, unlike SignupParams.
        authTokenMandatory = true;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }

    public boolean getLock() {
        return lock;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(PARAM_NEW_USERNAME, getUsername());
            json.put(PARAM_REGISTRAR_LOCK, lock);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }
}
