package com.evroria.android.model;

/**
 * One line of the server's cart as the cart screen shows it.
 */
public class CartItem {
    private final String name;
    private final Integer duration;
    private final boolean whoisGuard;
    private final Money price;
    private String action;

    /**
     * @param name       full domain name
     * @param duration   years
     * @param whoisGuard whether WhoisGuard is ordered with it
     * @param price      price of one year
     */
    public CartItem(String name, Integer duration, boolean whoisGuard, Money price) {
        this.name = name;
        this.duration = duration;
        this.whoisGuard = whoisGuard;
        this.price = price;
    }

    public String getName() {
        return name;
    }

    public Integer getDuration() {
        return duration;
    }

    public boolean getWhoisGuard() {
        return whoisGuard;
    }

    public Money getPrice() {
        return price;
    }

    /**
     * "register" or "renew", as the line was put in the cart.
     */
    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
