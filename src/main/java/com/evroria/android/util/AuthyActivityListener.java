/*
 * Callback pair that receives either a typed result or the exception raised.
 */
package com.evroria.android.util;

public interface AuthyActivityListener<T> {

    void onSuccess(T result);

    void onError(Exception e);
}
