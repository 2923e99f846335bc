/*
 * Reports failed JSON API responses from the async HTTP client. Each failure callback runs the
 * parent handling first. It then gathers the response body, header lines, request URI and
 * throwable text into a map and sends that map to Bugsnag as an INFO-level event under a "Custom"
 * tab. The two JSON failure callbacks also post an HttpUnauthorizedEvent on the shared event bus
 * for 401 or 403 statuses, but only when the catchUnauthorized flag set at construction is true;
 * the plain-text failure callback only reports. Subclasses override the callbacks and call super
 * to keep this behaviour.
 */
package com.evroria.android.api.response;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Event;
import com.bugsnag.android.OnErrorCallback;
import com.bugsnag.android.Severity;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.evroria.android.event.EventBus;
import com.evroria.android.event.HttpUnauthorizedEvent;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonApiResponseHandler extends JsonHttpResponseHandler {

    public static final int HTTP_UNAUTHORIZED = 401;
    public static final int HTTP_FORBIDDEN = 403;

    /**
     * Decides whether 401 and 403 failures are broadcast; with false, a request such as a token
     * refresh can fail without raising another unauthorized event.
     */
    private boolean catchUnauthorized;


    /**
     * Constructor
     * When JsonApiResponseHandler is created publishes {@see HttpUnauthorizedEvent} when API response is 401 (unauthorized) or 403 (forbidden)
     */
    public JsonApiResponseHandler() {
        catchUnauthorized = true;
    }

    /**
     * With false, failures are still sent to Bugsnag but no HttpUnauthorizedEvent is posted.
     */
    public JsonApiResponseHandler(boolean catchUnauthorized) {
        this.catchUnauthorized = catchUnauthorized;
    }

    /**
     * Builds the Bugsnag metadata; null headers give an empty "network" string, and each header is
     * followed by a newline and carriage return, so two headers yield "A\n\rB\n\r".
     */
    private Map<String, Object> getMetaData(Header[] headers, Object response, Throwable throwable) {
        Map<String, Object> map = new HashMap<>();
        map.put("response", response);
        StringBuilder headersString = new StringBuilder();
        if (headers != null) {
            for (Header header : headers) {
                headersString.append(header.toString());
                headersString.append("\n\r");
            }
        }
        map.put("network", headersString.toString());
        // Uses the URI the parent handler recorded for the request being answered.
        map.put("uri", this.getRequestURI().toString() );
        map.put("throwable", throwable.toString());

        return map;
    }

    @Override
    public void onFailure(final int statusCode, final Header[] headers, final String responseString, final Throwable throwable) {
        super.onFailure(statusCode, headers, responseString, throwable);
        final Map<String, Object> metaDataMap = getMetaData(headers, responseString, throwable);

        // The callback returns true so the event is sent; the map is built beforehand and captured
        // as final.
        Bugsnag.notify(new Exception("SpecificErrorFromAPI"), new OnErrorCallback() {
            @Override
            public boolean onError(Event event) {
                event.setSeverity(Severity.INFO);
                event.addMetadata("Custom", metaDataMap);
                return true;
            }
        });
    }

    @Override
    public void onFailure(final int statusCode, final Header[] headers, final Throwable throwable, final JSONObject errorResponse) {
        super.onFailure(statusCode, headers, throwable, errorResponse);
        // The JSON body is turned into a string for the metadata, or left null when the server
        // sent none.
        final Map<String, Object> metaDataMap = getMetaData(headers, errorResponse != null ? errorResponse.toString() : null, throwable);

        Bugsnag.notify(new Exception("SpecificErrorFromJSONAPI"), new OnErrorCallback() {
            @Override
            public boolean onError(Event event) {
                event.setSeverity(Severity.INFO);
                event.addMetadata("Custom", metaDataMap);
                return true;
            }
        });

        // Both conditions must hold, so a 401 seen by a handler built with false is only reported.
        if ((statusCode == HTTP_UNAUTHORIZED || statusCode == HTTP_FORBIDDEN) && catchUnauthorized) {
            // if request isn't authorized (401 or 403) publish that in event bus
            EventBus.getBus().post(new HttpUnauthorizedEvent());
        }
    }

    @Override
    public void onFailure(final int statusCode, final Header[] headers, final Throwable throwable, final JSONArray errorResponse) {
        super.onFailure(statusCode, headers, throwable, errorResponse);
        final Map<String, Object> metaDataMap = getMetaData(headers, errorResponse != null ? errorResponse.toString() : null, throwable);

        Bugsnag.notify(new Exception("SpecificErrorFromJSONAPI"), new OnErrorCallback() {
            @Override
            public boolean onError(Event event) {
                event.setSeverity(Severity.INFO);
                event.addMetadata("Custom", metaDataMap);
                return true;
            }
        });

        if ((statusCode == HTTP_UNAUTHORIZED || statusCode == HTTP_FORBIDDEN) && catchUnauthorized) {
            // if request isn't authorized (401 or 403) publish that in event bus
            EventBus.getBus().post(new HttpUnauthorizedEvent());
        }
    }


}
