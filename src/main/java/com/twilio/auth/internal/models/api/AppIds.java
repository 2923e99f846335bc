/*
 * Builds a string map from apps, with key "vs" plus the token serial id and the token version as
 * text; serial 7 and version 3 give "vs7" → "3", and a repeated serial id keeps the last version.
 */
package com.twilio.auth.internal.models.api;

import com.twilio.auth.internal.models.session.App;

import java.util.HashMap;
import java.util.List;

public class AppIds extends HashMap<String, String> {

    public AppIds(List<App> apps) {
        for (App app : apps) {
            String key = "vs" + app.getToken().getSerialId();
            String value = "" + app.getToken().getVersion();
            this.put(key, value);
        }
    }
}
