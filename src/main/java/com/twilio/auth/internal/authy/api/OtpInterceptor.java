/*
 * Adds three one-time passwords, generated from the stored device's master token, as the query
 * parameters otp1 to otp3 on every request of the client that
 * SdkApiFactory.createServiceWithCrypto builds.
 */
package com.twilio.auth.internal.authy.api;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import com.twilio.auth.internal.core.otp.OtpGenerator;
import com.twilio.auth.internal.storage.DeviceRepository;

public class OtpInterceptor implements Interceptor {

    private final OtpGenerator otpGenerator;
    private final DeviceRepository deviceRepository;

    OtpInterceptor(OtpGenerator otpGenerator, DeviceRepository deviceRepository){
        this.deviceRepository = deviceRepository;
        this.otpGenerator = otpGenerator;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();

        // Runs per request, so each call gets fresh codes. A device must be stored by then,
        // because getDevice() is dereferenced directly. The list is read at indexes 0 to 2,
        // matching the count of 3 passed in.
        ArrayList<String> otps = otpGenerator.generateSeries(deviceRepository.getDevice().getMasterToken(), 3, 7);

        HttpUrl.Builder url = original.url().newBuilder();
        url.addQueryParameter("otp1", otps.get(0));
        url.addQueryParameter("otp2", otps.get(1));
        url.addQueryParameter("otp3", otps.get(2));

        HttpUrl newUrl = url.build();
        Request request = original.newBuilder()
                .url(newUrl)
                .build();

        return chain.proceed(request);
    }
}
