package com.wrapper.api;

import com.google.gson.annotations.Expose;

/**
 * The error block a response can carry; error_public is the text meant for the user.
 */
public class WrapperError {
    @Expose private String error_code;
    @Expose private String error_message;
    @Expose private String error_public;

    public String getErrorPublic() {
        return error_public;
    }
}
