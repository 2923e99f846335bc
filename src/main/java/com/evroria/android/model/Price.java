package com.evroria.android.model;

/**
 * One duration a domain can be bought for, with its price per year. The no-argument form is a
 * placeholder row shown while prices load.
 */
public class Price {
    private Integer duration;
    private Money price;

    public Price() {
    }

    public Price(int duration, Money price) {
        this.duration = duration;
        this.price = price;
    }

    public Integer getDuration() {
        return duration;
    }

    public Money getPrice() {
        return price;
    }

    /** The price of the whole duration. */
    public Money getTotal() {
        return new Money(price.getValue() * duration);
    }
}
