/*
 * Turns a login response into an OAuthAccessToken plus a two-factor flag. parseResponse fills the
 * token only when the body has no error entry, then falls back to the x-ncpl-auth response header
 * for the ncpl token. getTwoFaRequired reads the error entry and stores session_code as a side
 * effect, so getSessionCode returns null until it has run.
 */
package com.evroria.android.api.json;

import android.util.Log;

import com.evroria.android.model.OAuthAccessToken;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginResponseParser extends BaseJsonParser {

    private static final String ACCESS_TOKEN = "access_token";
    private static final String EXPIRES_IN = "expires_in";
    private static final String REFRESH_TOKEN = "refresh_token";
    private static final String X_NCPL_AUTH = "ncpl_token";
    private static final String SESSION_CODE = "session_code";
    private static final String ERROR = "error";
    private static final String ERROR_TWOFA_REQUIRED = "2fa_required";
    private static final String X_NCPL_AUTH_HEADER_NAME = "x-ncpl-auth";

    /**
     * One object per parser, so repeated parseResponse calls overwrite fields on the same token.
     */
    private OAuthAccessToken oAuthAccessToken = new OAuthAccessToken();
    private String sessionCode;

    @Override
    public void parseResponse(JSONObject jsonObject) {
        // Null headers skip the header fallback, so the ncpl token can then come only from the
        // body.
        parseResponse(jsonObject, null);
    }

    public void parseResponse(JSONObject jsonObject, Header[] headers) {
        super.parseResponse(jsonObject);
        try {
            // If error json object exist then don't parse parameters.
            if (this.jsonObject.isNull(ERROR)) {
                oAuthAccessToken.setAccessToken(this.jsonObject.getString(ACCESS_TOKEN));
                oAuthAccessToken.setExpiresIn(this.jsonObject.getString(EXPIRES_IN));
                oAuthAccessToken.setRefreshToken(this.jsonObject.getString(REFRESH_TOKEN));
                if (this.jsonObject.has(X_NCPL_AUTH)) {
                    oAuthAccessToken.setXNcplAuth(this.jsonObject.getString(X_NCPL_AUTH));
                }
            }
        } catch (JSONException e) {
            Log.e(LoginResponseParser.class.toString(), e.toString());
        }
        if (headers != null && oAuthAccessToken.getXNcplAuth() == null) {
            oAuthAccessToken.setXNcplAuth(extractXncplAuth(headers));
        }
    }

    private String extractXncplAuth(Header[] headers) {
        for (int i = 0; i < headers.length; i++) {
            // Case-sensitive match that returns the first hit: a header named X-Ncpl-Auth would
            // not match.
            if (headers[i].getName().equals(X_NCPL_AUTH_HEADER_NAME)) {
                return headers[i].getValue();
            }
        }
        return null;
    }

    public String getSessionCode() {
        return sessionCode;
    }

    public boolean getTwoFaRequired() {
        String error = null;

        try {
            // Throws when error is absent, so session_code is then not read and the result is
            // false. Only the exact value 2fa_required gives true.
            error = this.jsonObject.getString(ERROR);
            if (this.jsonObject.has(SESSION_CODE)) {
                sessionCode = this.jsonObject.getString(SESSION_CODE);
            }
        } catch (JSONException e) {
            Log.e(LoginResponseParser.class.toString(), e.toString());
        }
        if (error != null) {
            return error.equals(ERROR_TWOFA_REQUIRED);
        } else {
            return false;
        }
    }

    public OAuthAccessToken getoAuthAccessToken() {
        return oAuthAccessToken;
    }
}
