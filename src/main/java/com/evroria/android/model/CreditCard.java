/*
 * Plain holder for a card's details, filled and read through setters and getters, with no checks
 * on any field and no rules between them. Expiry month and year are strings. The full card number
 * is not kept, only its first four and last four digits. The billing address is a nested Address.
 */
package com.evroria.android.model;

/**
 * A payment card: one saved with the payment service, or one just entered (then with its cvc).
 */
public class CreditCard {
    private String id;
    /**
     * customerId and applicationId have setters but no getters in this class.
     */
    private String customerId;
    private String applicationId;
    private String friendlyName;
    private String name;
    private String type;
    private String first4;
    private String last4;
    private String expMonth;
    private String expYear;
    private String cvc;
    /**
     * Has a setter but no getter in this class.
     */
    private boolean defaultCreditCard;
    private Address billingAddress;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFirst4() {
        return first4;
    }

    public void setFirst4(String first4) {
        this.first4 = first4;
    }

    public String getLast4() {
        return last4;
    }

    public void setLast4(String last4) {
        this.last4 = last4;
    }

    public String getExpMonth() {
        return expMonth;
    }

    public void setExpMonth(String expMonth) {
        this.expMonth = expMonth;
    }

    public String getExpYear() {
        return expYear;
    }

    public void setExpYear(String expYear) {
        this.expYear = expYear;
    }

    public String getCvc() {
        return cvc;
    }

    public void setCvc(String cvc) {
        this.cvc = cvc;
    }

    public void setDefaultCreditCard(boolean defaultCreditCard) {
        this.defaultCreditCard = defaultCreditCard;
    }

    public Address getBillingAddress() {
        return billingAddress;
    }

    /**
     * Stores the given Address object itself, so later changes made to it through another
     * reference show here too.
     */
    public void setBillingAddress(Address billingAddress) {
        this.billingAddress = billingAddress;
    }
}
