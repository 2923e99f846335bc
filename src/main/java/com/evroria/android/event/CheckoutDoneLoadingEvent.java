/*
 * Signals that checkout loading finished and whether to reset the Stripe token; the no-argument
 * constructor passes false.
 */
package com.evroria.android.event;

public class CheckoutDoneLoadingEvent {
    private Boolean needResetStripeToken;

    public CheckoutDoneLoadingEvent(Boolean needResetStripeToken) {
        this.needResetStripeToken = needResetStripeToken;
    }

    public CheckoutDoneLoadingEvent() {
        this(false);
    }

    public Boolean isNeedResetStripeToken() {
        return needResetStripeToken;
    }
}
