/*
 * Attaches the API key to every request. A form-encoded body gets an api_key field appended, and
 * any other request (a GET, a JSON body or no body) gets an api_key query parameter instead.
 */
package com.twilio.auth.internal.authy.api;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

class ApiKeyInterceptor implements Interceptor {

    private final String apiKey;

    ApiKeyInterceptor(String apiKey){
        this.apiKey = apiKey;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        // Only a FormBody counts as a form. Retrofit's @FormUrlEncoded calls produce one, while
        // @Body JSON requests fall through to the query branch.
        if (request.body() instanceof FormBody){
            request = addApiKeyToForm(request);
        }
        else {
            request = addApiKeyToQuery(request);
        }

        return chain.proceed(request);
    }

    private Request addApiKeyToForm(Request originalRequest) throws IOException {
        RequestBody body = originalRequest.body();
        RequestBody apiKeyBody = new FormBody.Builder().add("api_key", apiKey).build();

        // Serializes the existing form and a one-field key form and joins them with "&", so
        // "device_token=t" becomes "device_token=t&api_key=" plus the encoded key, and an empty
        // form yields only the api_key field.
        String combinedString = readBody(body);
        combinedString += (combinedString.length() > 0 ? "&" : "")
                + readBody(apiKeyBody);

        // The rebuilt body keeps the original content type so it is still sent as a form, and the
        // request keeps its original HTTP method.
        body = RequestBody.create(body.contentType(), combinedString);

        return originalRequest.newBuilder()
                .method(originalRequest.method(), body)
                .build();
    }

    private Request addApiKeyToQuery(Request originalRequest){
        HttpUrl url = originalRequest.url().newBuilder()
                .addQueryParameter("api_key", apiKey)
                .build();

        return originalRequest.newBuilder()
                .url(url)
                .build();
    }

    /**
     * Returns "" for a null body; otherwise writes the body into an Okio buffer and reads it back
     * as UTF-8.
     */
    private String readBody(RequestBody body) throws IOException {
        Buffer buffer = new Buffer();
        if (body != null){
            body.writeTo(buffer);
        }
        else {
            return "";
        }
        return buffer.readUtf8();
    }

}
