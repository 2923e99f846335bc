package com.evroria.android.event;

public class PaypalCheckoutEvent {
    private String mPayerId;

    /**
     * Carries the payer id that PayPal gave back once the payment was approved.
     */
    public PaypalCheckoutEvent(String payerId) {
        mPayerId = payerId;
    }

    public String getPayerId() {
        return mPayerId;
    }
}
