/*
 * Turns a failed Retrofit response into a TwilioException by parsing its error body as
 * ServerError.
 */
package com.twilio.auth.internal.authy.api;

import android.text.TextUtils;

import com.zendetra.commonandroid.external.TwilioException;
import com.twilio.auth.internal.models.api.ServerError;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Response;

public class ErrorMapper {

    /**
     * Code 60092 maps to the device-deleted error with code -4. Otherwise a non-empty server
     * message is passed through with -5. An empty message, or a body that fails to convert, gives
     * the generic -5 error. SdkApiService.toError follows the same rules and adds a clock check
     * for 60043.
     */
    static TwilioException toTwilioException(Converter<ResponseBody, ServerError> errorConverter, Response<?> response  ){
        try {
            ServerError error = errorConverter.convert(response.errorBody());
            if (error.getErrorCode() == 60092) {
                return TwilioException.error("Looks like your device was deleted, please register again", -4);
            }
            else if (!TextUtils.isEmpty(error.getMessage())) {
                return TwilioException.error(error.getMessage(), -5);
            }
            else {
                return defaultError();
            }
        }
        catch (IOException e){
            return defaultError();
        }
    }

    private static TwilioException defaultError() {
        return TwilioException.error("Looks like there was an error with the request", -5);
    }
}
