/*
 * Fetches a TOTP from AuthManager2 on a background thread and reports it to a callback on the main
 * thread. fetchTotp keeps any failure in exception instead of throwing it. deliverResult then
 * passes the callback a token that differs from the last one, or an IOException as a generic
 * request error with code -5, or any other exception as it is.
 */
package com.twilio.auth.internal.util;

import android.os.AsyncTask;

import com.zendetra.commonandroid.external.TwilioException;
import com.twilio.auth.external.TOTPCallback;
import com.twilio.auth.internal.AuthManager2;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class TotpTask extends AsyncTask<Void, Void, String> {

    /**
     * Held weakly so the task does not keep the callback alive; once it is collected,
     * deliverResult reports nothing.
     */
    private final WeakReference<TOTPCallback> callbackRef;
    private final AuthManager2 api;
    private final String lastTotp;
    /**
     * Written on the background thread and read in onPostExecute; AsyncTask runs doInBackground
     * before onPostExecute.
     */
    private Exception exception;

    public TotpTask(AuthManager2 apiManager, TOTPCallback callback, String currentTotp) {
        this.callbackRef = new WeakReference<>(callback);
        this.api = apiManager;
        this.lastTotp = currentTotp;
    }

    @Override
    protected String doInBackground(Void... params) {
        return fetchTotp(params);
    }

    protected String fetchTotp(Void... params) {
        String totp = null;
        try {
            totp = api.generateTotp();
        } catch (Exception apiError) {
            exception = apiError;
        }

        return totp;
    }

    @Override
    protected void onPostExecute(String totpToken) {
        deliverResult(totpToken);
    }

    protected void deliverResult(String totpToken) {
        super.onPostExecute(totpToken);

        final TOTPCallback callback = callbackRef.get();
        if (callback != null) {
            // only report a token that differs from the one already shown
            if (exception == null && !lastTotp.equals(totpToken)) {
                callback.onTOTPReceived(totpToken);
                return;
            }

            if (exception instanceof IOException) {
                callback.onTOTPError(TwilioException.error("Looks like there was an error with the request", -5));
                return;
            }

            // Covers any failure that is not an IOException and reports it unchanged.
            if (exception != null) {
                callback.onTOTPError(exception);
            }
        }
    }
}
