/*
 * Builds one shared Retrofit client for the domain search API and hands out its DRPService,
 * together with a random session id created once per process that callers pass as a query
 * parameter.
 */
package com.brimezo.api;

import com.evroria.android.util.Config;

import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class DRPClient {

    private static String generateSessionId() {
        // nextInt(899999998) yields 0 to 899999997, so adding rangeMin gives ids from 100000000 to
        // 999999997, always nine digits.
        int rangeMin = 100000000, rangeMax = 999999998;
        Random r = new Random();
        return Integer.toString(r.nextInt(rangeMax - rangeMin) + rangeMin);
    }

    public static String sessionId = generateSessionId();

    /**
     * Static fields initialize in textual order, so sClient exists before RETROFIT_ADAPTER uses
     * it; the log level comes from Config.
     */
    private static OkHttpClient sClient = new OkHttpClient.Builder()
            .connectTimeout(25, TimeUnit.SECONDS)
            .addInterceptor(new HttpLoggingInterceptor().setLevel(Config.LOGGING_LEVEL))
            .build();

    private static final Retrofit RETROFIT_ADAPTER = new Retrofit.Builder()
            .baseUrl("https://rtb.domainsearch.example")
            .client(sClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build();

    private static final DRPService DRP_SERVICE =
            RETROFIT_ADAPTER.create(DRPService.class);

    public static DRPService getService() {
        return DRP_SERVICE;
    }

}
