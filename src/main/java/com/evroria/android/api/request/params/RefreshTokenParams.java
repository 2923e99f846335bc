/*
 * Request parameters holding only the stored refresh token, read without a caller context.
 */
package com.evroria.android.api.request.params;

public class RefreshTokenParams extends RequestParams {

    public RefreshTokenParams() {
        this.add(PARAM_TOKEN, getRefreshToken());
    }
}
