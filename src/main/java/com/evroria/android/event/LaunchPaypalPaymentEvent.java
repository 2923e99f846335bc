package com.evroria.android.event;

public class LaunchPaypalPaymentEvent {
    private String mTokenId;
    private String mPaypalUrl;

    /**
     * Either value is null when the token response left it out.
     */
    public LaunchPaypalPaymentEvent(String tokenId, String paypalUrl) {
        mTokenId = tokenId;
        mPaypalUrl = paypalUrl;
    }

    public String getTokenId() {
        return mTokenId;
    }

    public String getPaypalUrl() {
        return mPaypalUrl;
    }
}
