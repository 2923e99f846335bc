/*
 * Serves as the base for the Retrofit factories by collecting OkHttp interceptors in a list and
 * then building a client and a Retrofit instance from them. A user-agent interceptor is added at
 * construction, and subclasses add their own before calling buildRetrofit. buildClient then
 * appends the API-key and logging interceptors last.
 */
package com.twilio.auth.internal.authy.api;

import android.content.Context;

import com.twilio.auth.AuthDefaults;
import com.twilio.auth.internal.AuthEnvironment;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

abstract class ApiClient {

    /**
     * OkHttp runs application interceptors in insertion order, so a request from the SDK client
     * passes through user agent, then OTP or access token, then API key, then logging.
     */
    final List<Interceptor> interceptors = new ArrayList<>();

    ApiClient(Context context) {
        UserAgentInterceptor interceptor = new UserAgentInterceptor(context);
        this.interceptors.add(interceptor);
    }

    private OkHttpClient buildClient(){
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        KeyDecoder keyDecoder = new KeyDecoder();
        ApiKeyInterceptor apiKeyInterceptor = new ApiKeyInterceptor(keyDecoder.getKey());
        addInterceptor(apiKeyInterceptor);

        // Added last so the logged request already carries every header and parameter that the
        // earlier interceptors set; the level comes from AuthDefaults.logLevel.
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(AuthDefaults.logLevel);
        addInterceptor(loggingInterceptor);

        for (Interceptor interceptor : interceptors) {
            clientBuilder.addInterceptor(interceptor);
        }

        return clientBuilder.build();
    }

    Retrofit buildRetrofit(AuthEnvironment config){
        return new Retrofit.Builder()
                .client(buildClient())
                .baseUrl(config.getUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    void addInterceptor(Interceptor interceptor){
        interceptors.add(interceptor);
    }

}
