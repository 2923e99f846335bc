/*
 * Sends API calls through BetterClient with a common header set. The public post, get, put and
 * delete first check the token: when the params require one and AuthManager reports it expired, an
 * HttpUnauthorizedEvent goes out on the EventBus and nothing is sent. post and put send
 * params.toJson() as the body, while get and delete hand the RequestParams to BetterClient as they
 * are. Headers are rebuilt on each call, so a changed token applies from the next request.
 */
package com.evroria.android.api.request;

import android.content.Context;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.evroria.android.api.client.BetterClient;
import com.evroria.android.api.request.params.RequestParams;
import com.evroria.android.event.EventBus;
import com.evroria.android.event.HttpUnauthorizedEvent;
import com.evroria.android.util.AccessTokenExpiredException;
import com.evroria.android.util.AuthManager;
import com.evroria.android.util.Config;
import com.evroria.android.util.Utility;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ApiRequest {

    private static final String AUTH_HEADER = "Authorization";
    private static final String AUTH_BEARER = "Bearer";
    /**
     * Used for the expiry check, header building, the event payload and cancellation; setContext
     * swaps it for all of these.
     */
    private Context context;

    public ApiRequest(Context context) {
        this.context = context;
    }

    public void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) throws AccessTokenExpiredException {
        // Here and in get and put, expiry aborts the call with AccessTokenExpiredException after
        // posting the event, so the handler gets no callback.
        if (params.authTokenMandatory && AuthManager.isAccessTokenExpired(context)) {
            postHttpUnauthorizedEvent();
            throw new AccessTokenExpiredException();
        }
        post(url, params.toJson(), responseHandler);
    }

    public void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) throws AccessTokenExpiredException {
        if (params.authTokenMandatory && AuthManager.isAccessTokenExpired(context)) {
            postHttpUnauthorizedEvent();
            throw new AccessTokenExpiredException();
        }
        BetterClient.get(context, url, headers(), params, responseHandler);
    }

    public void put(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) throws AccessTokenExpiredException {
        if (params.authTokenMandatory && AuthManager.isAccessTokenExpired(context)) {
            postHttpUnauthorizedEvent();
            throw new AccessTokenExpiredException();
        }
        put(url, params.toJson(), responseHandler);
    }

    public void delete(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        // delete returns without throwing, so its callers learn of expiry only through the event.
        if (params.authTokenMandatory && AuthManager.isAccessTokenExpired(context)) {
            postHttpUnauthorizedEvent();
            return;
        }
        BetterClient.delete(context, url, headers(), params, responseHandler);
    }

    private void post(String url, JSONObject jsonObject, AsyncHttpResponseHandler responseHandler) {
        BetterClient.post(context, url, headers(), jsonObject, responseHandler);
    }

    private void put(String url, JSONObject jsonObject, AsyncHttpResponseHandler responseHandler) {
        BetterClient.put(context, url, headers(), jsonObject, responseHandler);
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    private void postHttpUnauthorizedEvent() {
        HttpUnauthorizedEvent event = new HttpUnauthorizedEvent();
        event.context = context;
        EventBus.getBus().post(event);
    }

    public void cancelAllRequests() {
        // Without a context there is nothing to pass for cancellation, so the call does nothing.
        if (context != null)
            BetterClient.cancelAllRequests(context);
    }

    private Header[] headers() {
        List<Header> headers = new ArrayList<>();

        headers.add(new BasicHeader("User-Agent", Utility.getCustomUserAgentValue()));
        headers.add(new BasicHeader("Accept", "application/json"));
        // Sends the literal value en, en-US.
        headers.add(new BasicHeader("Accept-Language", "en" + ", " + "en" + "-US"));
        // With no token there is no Authorization header; with token abc the header reads Bearer
        // abc.
        if (AuthManager.getAccessToken(context) != null) {
            headers.add(new BasicHeader(AUTH_HEADER, AUTH_BEARER + ' ' + AuthManager.getAccessToken(context)));
        }
        // The x-bsb-env header is added only while Config.SERVER_SWITCH_ENABLED is true.
        if (Config.SERVER_SWITCH_ENABLED) {
            headers.add(new BasicHeader("x-bsb-env", Utility.getBSBServerID()));
        }

        return headers.toArray(new Header[headers.size()]);
    }
}
