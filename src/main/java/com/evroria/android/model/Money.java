package com.evroria.android.model;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * An amount of money held as whole cents: "8.88" is 888.
 */
public class Money {
    private final Integer value;

    public Money(int cents) {
        this.value = cents;
    }

    public Money(double amount) {
        this.value = (int) Math.round(amount * 100);
    }

    /**
     * Decimal text in currency units, such as "12", "12.5" or "8.88"; a third decimal is rounded.
     */
    public Money(String amount) {
        this.value = new BigDecimal(amount.trim()).movePointRight(2).setScale(0, RoundingMode.HALF_UP).intValueExact();
    }

    public Integer getValue() {
        return value;
    }

    /**
     * Two decimals and no currency sign: 1798 gives "17.98".
     */
    public String getFormattedCurrency() {
        return BigDecimal.valueOf(value, 2).toPlainString();
    }
}
