/*
 * Gathers the five sign-up values through setters and builds one JSON object from them in toJson,
 * the override through which this RequestParams subclass supplies its request body.
 */
package com.evroria.android.api.request.params;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the new account's details as JSON. It has no context, so nothing is read from a stored
 * login and no access token is required.
 */
public class SignupParams extends RequestParams {
    private static final String PARAM_PASSWORD = "password";
    private static final String PARAM_FIRST_NAME = "first_name";
    private static final String PARAM_LAST_NAME = "last_name";
    private static final String PARAM_EMAIL = "email";

    private String username;
    private String password;
    private String firstName;
    private String lastName;
    private String email;

    public SignupParams() {
        super();
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public JSONObject toJson() {
        // A setter that was never called leaves its field null, and org.json drops a key that is
        // put with a null value, so the body holds only the fields that were set.
        JSONObject json = new JSONObject();
        try {
            // The username goes under PARAM_NEW_USERNAME, a key inherited from RequestParams,
            // while the other four keys are declared here.
            json.put(PARAM_NEW_USERNAME, username);
            json.put(PARAM_PASSWORD, password);
            json.put(PARAM_FIRST_NAME, firstName);
            json.put(PARAM_LAST_NAME, lastName);
            json.put(PARAM_EMAIL, email);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }
}
