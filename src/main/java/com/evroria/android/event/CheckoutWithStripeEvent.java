/*
 * Has no fields; the explicit constructor adds nothing beyond the default.
 */
package com.evroria.android.event;

public class CheckoutWithStripeEvent {
    public CheckoutWithStripeEvent () {}
}
