/*
 * Downloads the registration price list and writes one TldPrice row per TLD through ActiveAndroid.
 * updateCache builds the request, lazily creates a shared OkHttpClient with the app's SSL socket
 * factory, and enqueues the call, so the response is handled on an OkHttp worker thread.
 * JsonReader reads the body as a stream. The prices object is saved inside one database
 * transaction, a public error message is shown as a toast on the main thread, and other keys are
 * skipped. Parse and storage failures go to Bugsnag as warnings, and the elapsed time is logged at
 * the end.
 */
package com.evroria.android.util;

import android.content.Context;
import android.database.sqlite.SQLiteFullException;
import android.os.Handler;
import android.os.Looper;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.activeandroid.ActiveAndroid;
import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Event;
import com.bugsnag.android.OnErrorCallback;
import com.bugsnag.android.Severity;
import com.evroria.android.Application;
import com.evroria.android.model.datastore.TldPrice;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

public class TldCache {
    /**
     * Connect timeout for the shared client, in seconds.
     */
    private static final int TLD_CACHE_TIMEOUT = 30;
    /**
     * Built once on first use and reused by every later call. It stays null if the SSL setup is
     * unavailable, so the next call tries again.
     */
    private static OkHttpClient client;

    public static void updateCache(final Context context) {
        // Taken before the request is sent, so the logged duration covers network time as well as
        // parsing and saving.
        final long startTime = System.currentTimeMillis();
        Request request = new Request.Builder()
                .url("https://production.api.example/api/v1/prices?category=register")
                .header("User-Agent", Utility.getCustomUserAgentValue())
                .addHeader("Accept", "application/json")
                .addHeader("Accept-Language", "en, en-US")
                .build();
        if (Config.SERVER_SWITCH_ENABLED) {
            // Requests are immutable, so the x-bsb-env header is added by rebuilding through
            // newBuilder.
            request = request.newBuilder().addHeader("x-bsb-env", Utility.getBSBServerID()).build();
        }
        if (client == null) {
            SSLWrapper sslWrapper = SSLHelper.sslWrapper();
            // Without both the wrapper and its trust manager no client is built; an alert is shown
            // and no request is made.
            if (sslWrapper != null && sslWrapper.trustManager != null) {
                client = new OkHttpClient.Builder()
                        .connectTimeout(TLD_CACHE_TIMEOUT, TimeUnit.SECONDS)
                        .addInterceptor(new HttpLoggingInterceptor().setLevel(Config.LOGGING_LEVEL))
                        .sslSocketFactory(sslWrapper.sslSocketFactory, sslWrapper.trustManager)
                        .build();
            } else {
                Utility.showErrorAlert(context, "SSL certificates outdated");
                return;
            }
        }
        Call apiCall = client.newCall(request);

        // enqueue returns at once and both callbacks run later on an OkHttp background thread, so
        // updateCache never blocks its caller.
        apiCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network failures are only printed: nothing is stored and no retry is scheduled.
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) {
                JsonReader reader = new JsonReader(response.body().charStream());
                try {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String name = reader.nextName();
                        boolean isNull = reader.peek() == JsonToken.NULL;

                        // A null prices value falls through to the final else and is skipped.
                        if (name.equals("prices") && !isNull) {
                            reader.beginObject();
                            try {
                                // All rows from one response are saved in a single transaction. If
                                // parsing throws before setTransactionSuccessful, endTransaction
                                // in the finally rolls the whole batch back.
                                ActiveAndroid.beginTransaction();

                                // Only the first price entry of each TLD is stored
                                Set<String> topTlds = new HashSet<>();
                                while (reader.hasNext()) {
                                    String tld = reader.nextName();
                                    // A TLD mapped to null is skipped without creating a row.
                                    if (reader.peek() == JsonToken.NULL) {
                                        reader.skipValue();
                                        continue;
                                    }

                                    reader.beginObject();
                                    while (reader.hasNext()) {
                                        String duration = reader.nextName();
                                        // Once a TLD has a row, its remaining durations are
                                        // skipped. For {"1":"9.99","2":"19.98"}, only duration 1
                                        // with price 9.99 is stored.
                                        if (topTlds.contains(tld)) {
                                            reader.skipValue();
                                            continue;
                                        }
                                        String price = reader.nextString();
                                        TldPrice tldPrice = new TldPrice();
                                        // Duration keys must parse as decimal integers, while the
                                        // price is kept as the raw string.
                                        tldPrice.setDuration(Integer.valueOf(duration));
                                        tldPrice.setPrice(price);
                                        tldPrice.setTld(tld);
                                        tldPrice.save();
                                        topTlds.add(tld);
                                    }
                                    reader.endObject();
                                }
                                ActiveAndroid.setTransactionSuccessful();
                            } finally {
                                ActiveAndroid.endTransaction();
                            }
                            reader.endObject();
                        } else if (name.equals("error_code") || name.equals("error_message") || name.equals("error_public")) {
                            if (name.equals("error_public")) {
                                final String publicErrorStr = reader.nextString();
                                // Toast needs a Looper thread, so the message is posted to the
                                // main looper instead of being shown from the OkHttp thread.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // A BadTokenException from showing the toast is
                                            // ignored, and the message simply goes unshown.
                                            Toast.makeText(Application.getAppContext(), publicErrorStr, Toast.LENGTH_LONG).show();
                                        } catch (WindowManager.BadTokenException ignored) {}
                                    }
                                });
                            } else {
                                // error_code and error_message are read past without being used.
                                reader.skipValue();
                            }
                        } else {
                            // Any other key, or a null prices value, is skipped.
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                } catch (SQLiteFullException | IOException | IllegalStateException | SecurityException |
                         AssertionError e) {
                    e.printStackTrace();
                    // Reported with WARNING severity; returning true from the callback lets the
                    // event be sent.
                    Bugsnag.notify(e, new OnErrorCallback() {
                        @Override
                        public boolean onError(Event event) {
                            event.setSeverity(Severity.WARNING);
                            return true;
                        }
                    });
                } finally {
                    // Close the reader to release resources
                    try {
                        // Closing the JsonReader also closes the underlying body stream, and this
                        // runs whether or not parsing succeeded.
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                Log.v("APP", "Update tld cache " + (System.currentTimeMillis() - startTime) + "ms");
            }
        });
    }
}
