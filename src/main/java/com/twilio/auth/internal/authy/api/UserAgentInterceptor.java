/*
 * Adds a User-Agent header describing the SDK version and the device to every request, and
 * ApiClient installs it first on every client. The device part is computed once in the
 * constructor, while the locale is read per request, so a locale change shows on the next call.
 */
package com.twilio.auth.internal.authy.api;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class UserAgentInterceptor implements Interceptor {

    /**
     * Filled with the SDK version name, revision number, device description, Android release and
     * default locale, e.g. "authysdk-android 1.2.9 rv:129 (<maker> <model> Mobile; Android
     * <release>; en_US)".
     */
    private static String userAgentFormat    = "authysdk-android %s rv:%s (%s; Android %s; %s)";
    private String deviceDescription;

    public UserAgentInterceptor(Context context) {
        // A device whose phone type is PHONE_TYPE_NONE gets manufacturer and model only; any other
        // device gets " Mobile" appended.
        deviceDescription = isNoTelephony(context) ? getDeviceName() : getDeviceName() + " Mobile";
    }


    private static boolean isNoTelephony(Context context) {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();

        // add appends, so a User-Agent already on the request is kept alongside this one.
        Headers headers = original.headers().newBuilder()
                .add("User-Agent", buildUserAgent())
                .build();

        Request request = original.newBuilder()
                .headers(headers)
                .build();

        return chain.proceed(request);
    }

    private String buildUserAgent() {
        return String.format(userAgentFormat,
                "1.2.9",
                Integer.toString(129),
                deviceDescription,
                Build.VERSION.RELEASE,
                Locale.getDefault().toString()
        );
    }


    private String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
