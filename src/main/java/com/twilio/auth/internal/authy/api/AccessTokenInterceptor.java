/*
 * Adds a fixed access token to every outgoing request as the X-Authy-Access-Token header, and
 * SdkApiFactory.createServiceWithToken installs it on a client.
 */
package com.twilio.auth.internal.authy.api;

import java.io.IOException;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AccessTokenInterceptor implements Interceptor {

    private final String accessToken;

    AccessTokenInterceptor(String accessToken){
        this.accessToken = accessToken;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();

        // add appends rather than replaces, so a request that already carries this header keeps
        // its old value next to the new one.
        Headers headers = original.headers().newBuilder()
                .add("X-Authy-Access-Token", accessToken)
                .build();

        Request request = original.newBuilder()
                .headers(headers)
                .build();

        return chain.proceed(request);
    }
}
