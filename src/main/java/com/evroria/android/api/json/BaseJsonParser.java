/*
 * Stores the response in jsonObject so that subclasses can read it after calling
 * super.parseResponse.
 */
package com.evroria.android.api.json;

import org.json.JSONObject;

public class BaseJsonParser {
    protected JSONObject jsonObject = null;

    public void parseResponse(JSONObject json) {
        this.jsonObject = json;
    }

}
