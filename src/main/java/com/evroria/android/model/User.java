/*
 * Holds the signed-in account; id, user name and balance are fixed at construction, while the
 * default address can be replaced later through setDefaultAddress.
 */
package com.evroria.android.model;

public class User {
    private final Integer id;
    private final String userName;
    private final Balance balance;
    /** The profile address until the address list names the account's default (id "0"). */
    private Address defaultAddress;

    public User(Integer id, String userName, Balance balance, Address profileAddress) {
        this.id = id;
        this.userName = userName;
        this.balance = balance;
        this.defaultAddress = profileAddress;
    }

    public String getUserName() {
        return userName;
    }

    public Balance getBalance() {
        return balance;
    }

    public Address getDefaultAddress() {
        return defaultAddress;
    }

    public void setDefaultAddress(Address defaultAddress) {
        this.defaultAddress = defaultAddress;
    }
}
