package com.evroria.android.event;

import io.card.payment.CreditCard;

public class CreditCardEnteredEvent {
    private CreditCard mCreditCard;

    /**
     * Carries the card as typed in the card entry field.
     */
    public CreditCardEnteredEvent(CreditCard creditCard) {
        mCreditCard = creditCard;
    }

    public CreditCard getCreditCard() {
        return mCreditCard;
    }
}
