package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Small stand-in for the Stripe Android SDK (com.stripe:stripe-android), whose served releases
 * need support libraries that no registry here has: turns a card into a token through the card
 * token endpoint of the billing stand-in (stubs.server.Payments, POST /stripe/tokens).
 * Only the members the app calls.
 */
public class Stripe {
    private static final String TOKENS_URL = "https://www.registrar.example/stripe/tokens";

    private final String publishableKey;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The context is ignored and the key goes unchecked, whereas the SDK's constructor throws on
     * an empty key or a secret one (sk_).
     */
    public Stripe(Context context, String publishableKey) {
        this.publishableKey = publishableKey;
    }

    /**
     * Asks for the token off the main thread; the callback runs on the main thread.
     */
    public void createToken(final Card card, final TokenCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Token token = null;
                Exception error = null;
                try {
                    token = requestToken(card);
                } catch (Exception e) {
                    error = e;
                }
                final Token result = token;
                final Exception failure = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure != null) {
                            callback.onError(failure);
                        } else {
                            callback.onSuccess(result);
                        }
                    }
                });
            }
        }).start();
    }

    private Token requestToken(Card card) throws Exception {
        String body = "card[number]=" + encode(card.getNumber())
                + "&card[exp_month]=" + card.getExpMonth()
                + "&card[exp_year]=" + card.getExpYear()
                + "&card[cvc]=" + encode(card.getCvc());
        HttpURLConnection connection = (HttpURLConnection) new URL(TOKENS_URL).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", "Bearer " + publishableKey);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            JSONObject json = new JSONObject(read(in));
            if (status >= 400) {
                // Each failure reaches onError as a plain Exception. That covers a declined card,
                // which carries the server's message, and a raw I/O or JSON exception. The SDK
                // instead gives typed StripeException subclasses such as CardException.
                throw new Exception(json.getJSONObject("error").getString("message"));
            }
            return new Token(json.getString("id"));
        } finally {
            connection.disconnect();
        }
    }

    private static String encode(String value) throws Exception {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }
}
