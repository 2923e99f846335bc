/*
 * Pairs a Retrofit service with the converter that the same Retrofit instance uses to parse error
 * bodies into ServerError, so callers can turn failed responses into exceptions.
 */
package com.twilio.auth.internal.authy.api;

import com.twilio.auth.internal.models.api.ServerError;

import okhttp3.ResponseBody;

import retrofit2.Converter;

public class ApiWrapper<T> {
    private final T api;
    private final Converter<ResponseBody, ServerError> errorConverter;

    public ApiWrapper(T api, Converter<ResponseBody, ServerError> errorConverter){
        this.api = api;
        this.errorConverter = errorConverter;
    }

    public T getApi() {
        return api;
    }

    public Converter<ResponseBody, ServerError> getErrorConverter() {
        return errorConverter;
    }

}
