/*
 * Carries the checkout payment method, one of four constants. Subscribers can read it, or replace
 * it through the setter after construction.
 */
package com.evroria.android.event;

public class CheckoutEvent {
    public enum PaymentMethodEvent {PAYPAL, CC, FUNDS, ANDROID_PAY}
    private PaymentMethodEvent paymentMethod;
    public PaymentMethodEvent getPaymentMethod() { return paymentMethod; }
    public void setPaymentMethod(PaymentMethodEvent paymentMethod) { this.paymentMethod = paymentMethod; }
    public CheckoutEvent(PaymentMethodEvent paymentMethod) {
        this.paymentMethod = paymentMethod;
    }
}
