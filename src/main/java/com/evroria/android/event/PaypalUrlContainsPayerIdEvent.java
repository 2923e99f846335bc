/*
 * Carries a payer id string, set only through the constructor and read-only afterwards.
 */
package com.evroria.android.event;

public class PaypalUrlContainsPayerIdEvent {
    private String payerId;
    public String getPayerId() { return payerId; }
    public PaypalUrlContainsPayerIdEvent(String payerId) {
        this.payerId = payerId;
    }
}
