/*
 * Adapts the HTTP library's text callbacks for the API. Each outcome is logged and then forwarded,
 * without headers, to one of two abstract methods that subclasses implement.
 */
package com.evroria.android.api.response;

import android.util.Log;

import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public abstract class ApiResponseHandler extends TextHttpResponseHandler {

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        Log.e(ApiResponseHandler.class.toString(), "Status: " + statusCode + "\nResponse: " + responseString);
        // Calls the abstract three-argument overload, not this one, so there is no recursion.
        onFailure(statusCode, responseString, throwable);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
        Log.d(ApiResponseHandler.class.toString(), "Response:\n" + responseString);
        onSuccess(statusCode, responseString);
    }

    public abstract void onSuccess(final int statusCode, final String xmlString);
    public abstract void onFailure(final int statusCode, final String xmlString, final Throwable throwable);
}
