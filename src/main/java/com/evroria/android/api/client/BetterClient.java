/*
 * Sends requests to one fixed REST base URL through a single static asynchronous HTTP client that
 * every call shares. Each public verb method adds the relative path to the base URL and hands the
 * request to logString. It then reapplies the SSL socket factory, timeout and retry settings on
 * the shared client before sending with the caller's response handler. POST and PUT send the
 * JSONObject as a UTF-8 string entity, while GET and DELETE send RequestParams. Requests are
 * tagged with the given Context, which is how cancelAllRequests finds them.
 */
package com.evroria.android.api.client;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.evroria.android.util.SSLHelper;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import org.json.JSONObject;

public class BetterClient {

    private static final String BASE_URL = "https://api.service.example/api/v1/";
    private static final String POST = "POST";
    private static final String GET = "GET";
    private static final String PUT = "PUT";
    private static final String CONTENT_TYPE = "application/json";
    /**
     * Passed with RETRIES to setMaxRetriesAndTimeout, which allows up to 2 retries with a 500 ms
     * wait between attempts.
     */
    private static final int RETRY_WAIT = 500;
    private static final int RETRIES = 2;
    private static final Long TIMEOUT = 25L;
    /**
     * Converts the 25-second TIMEOUT to the milliseconds setTimeout expects: 25 * 1000 = 25000.
     */
    private static final int CONNECTION_TIMEOUT = TIMEOUT.intValue() * 1000;

    /**
     * Because the client is static and shared, settings applied by one call stay in effect for
     * later requests until the next call reapplies them.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    public static void post(Context context, String urlPath, Header[] headers, JSONObject json, AsyncHttpResponseHandler handler) {

        String url = getAbsoluteUrl(urlPath);
        logString(url, POST, headers, json.toString());

        StringEntity stringEntity = null;

        // If the entity cannot be built, the method returns before sending, so the handler never
        // gets a callback.
        try {
            stringEntity = new StringEntity(json.toString(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        stringEntity.setContentType(new BasicHeader("Content-Type", "application/json; charset=UTF-8"));

        client.setSSLSocketFactory(SSLHelper.apacheSslSocketFactory());
        client.setTimeout(CONNECTION_TIMEOUT);
        client.setMaxRetriesAndTimeout(RETRIES, RETRY_WAIT);
        client.post(context, url, headers, stringEntity, CONTENT_TYPE, handler);
    }

    public static void put(Context context, String urlPath, Header[] headers, JSONObject json, AsyncHttpResponseHandler handler) {

        String url = getAbsoluteUrl(urlPath);
        logString(url, PUT, headers, json.toString());

        StringEntity stringEntity = null;

        try {
            stringEntity = new StringEntity(json.toString(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        stringEntity.setContentType(new BasicHeader("Content-Type", CONTENT_TYPE));

        client.setSSLSocketFactory(SSLHelper.apacheSslSocketFactory());
        client.setTimeout(CONNECTION_TIMEOUT);
        client.setMaxRetriesAndTimeout(RETRIES, RETRY_WAIT);
        client.put(context, url, headers, stringEntity, CONTENT_TYPE, handler);
    }

    public static void get(Context context, String urlPath, Header[] headers, RequestParams params, AsyncHttpResponseHandler handler) {

        String url = getAbsoluteUrl(urlPath);
        // params is dereferenced here for logging, so it must not be null.
        logString(url, GET, headers, params.toString());

        client.setSSLSocketFactory(SSLHelper.apacheSslSocketFactory());
        client.setTimeout(CONNECTION_TIMEOUT);
        client.setMaxRetriesAndTimeout(RETRIES, RETRY_WAIT);
        client.get(context, url, headers, params, handler);
    }

    public static void delete(Context context, String urlPath, Header[] headers, RequestParams params, AsyncHttpResponseHandler handler) {

        String url = getAbsoluteUrl(urlPath);
        logString(url, GET, headers, params.toString());

        client.setSSLSocketFactory(SSLHelper.apacheSslSocketFactory());
        client.setTimeout(CONNECTION_TIMEOUT);
        client.setMaxRetriesAndTimeout(RETRIES, RETRY_WAIT);
        client.delete(context, url, headers, params, handler);
    }

    private static void logString(String url, String httpVerb, Header[] headers, String body) {
    }

    /**
     * Plain concatenation with no separator handling, so "domains" is appended directly after
     * "v1/" and a path that starts with a slash would produce a double slash.
     */
    private static String getAbsoluteUrl(String relativeUrl) {
        return BASE_URL + relativeUrl;
    }

    /**
     * NOTE: This only cancels the AsyncHttpResponse objects who's RequestHandle are added via
     * the std GET, POST, PUT, ect AsyncHttpClient methods.
     */
    public static void cancelAllRequests(Context context) {
        // Passing true also interrupts requests that are already running, not only queued ones.
        client.cancelRequests(context, true);
    }
}
