/*
 * Base parameter set for the app's API calls. It extends the loopj RequestParams, so the same
 * key/value pairs can be sent as form fields or, through toJson, as a flat JSON object. Subclasses
 * add pairs in their constructors, or override toJson to build nested bodies from their own
 * fields. The username and auth token come from AuthManager and need a Context passed in. The
 * refresh token comes from AuthManager through the application's global context.
 */
package com.evroria.android.api.request.params;

import android.content.Context;

import com.evroria.android.Application;
import com.evroria.android.util.AuthManager;

import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestParams extends com.loopj.android.http.RequestParams {
    public static final String PARAM_SIZE = "size";
    public static final String PARAM_START = "start";
    public static final String BILLING_ADDRESS_ID = "billing_address_id";

    public static final String PARAM_ADDRESS_ID = "address_id";
    public static final String TECH_ADDRESS_ID = "tech_address_id";
    public static final String ADMIN_ADDRESS_ID = "admin_address_id";
    public static final String REGISTRANT_ADDRESS_ID = "registrant_address_id";
    /**
     * Set to true by subclasses whose calls need the user's auth token.
     */
    public boolean authTokenMandatory;
    static final String PARAM_USERNAME = "UserName";
    static final String PARAM_TOKEN = "token";
    static final String TOKEN = PARAM_TOKEN;
    static final String PARAM_COMMAND = "Command";
    static final String PARAM_AUTHY_DEVICE_ID = "authy_device_id";
    static final String PARAM_DOMAIN_NAME = "domain_name";
    static final String PARAM_DEVICE_ID = "device_id";
    static final String PARAM_ORDER_DETAILS = "OrderDetails";
    static final String PARAM_NAME = "name";
    static final String PARAM_MOBILE_DEVICE_ID = "mobileDeviceId";
    protected static final String PARAM_NEW_USERNAME = "username";

    protected Context context;

    public RequestParams(Context context) {
        super();
        this.context = context;
    }

    /**
     * Leaves context null, so getUsername and getXNcplAuth return null for instances built this
     * way.
     */
    public RequestParams() {
    }


    /**
     * Copies each added pair into a flat JSON object, and a later pair with the same name
     * overwrites an earlier one. Unlike the subclass overrides, a failed put makes this return
     * null rather than a partial object.
     */
    public JSONObject toJson() {
        List<BasicNameValuePair> params = getParamsList();
        JSONObject jsonObject = new JSONObject();
        try {

            for (BasicNameValuePair param : params)
                jsonObject.put(param.getName(), param.getValue());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return jsonObject;
    }

    protected String getUsername() {
        if (context != null && context.getApplicationContext() != null)
            return AuthManager.getUsername(context.getApplicationContext());
        else
            return null;
    }

    String getXNcplAuth() {
        if (context != null && context.getApplicationContext() != null)
            return AuthManager.getXNcplAuth(context.getApplicationContext());
        else
            return null;
    }

    /**
     * Needs no instance context, which is why the no-argument constructor can still fetch it.
     */
    String getRefreshToken() {
        return AuthManager.getRefreshToken(Application.getAppContext());
    }
}
