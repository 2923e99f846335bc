package com.wrapper.api;

import android.os.Handler;
import android.os.Looper;

import com.evroria.android.util.Config;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The domain status service: whether each of a few full domain names is taken.
 */
public class WrapperClient {

    public interface Service {
        /**
         * Takes comma-separated full domain names, such as "a.com,b.net".
         */
        @GET("status")
        Call<DomainStatusResults> status(@Query("domains") String domains);
    }

    private static OkHttpClient sClient = new OkHttpClient.Builder()
            .connectTimeout(25, TimeUnit.SECONDS)
            .addInterceptor(new HttpLoggingInterceptor().setLevel(Config.LOGGING_LEVEL))
            .build();

    private static final Retrofit RETROFIT_ADAPTER = new Retrofit.Builder()
            .baseUrl("https://api.wrapper.example/")
            .client(sClient)
            // Answers on the main thread, as Retrofit does by itself on a device.
            .callbackExecutor(new Executor() {
                private final Handler mainHandler = new Handler(Looper.getMainLooper());

                @Override
                public void execute(Runnable command) {
                    mainHandler.post(command);
                }
            })
            .addConverterFactory(GsonConverterFactory.create())
            .build();

    private static final Service SERVICE = RETROFIT_ADAPTER.create(Service.class);

    public static Service getService() {
        return SERVICE;
    }
}
