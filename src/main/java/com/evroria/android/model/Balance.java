/*
 * Holds an account's funds figures as Money amounts plus a currency code, all filled through
 * setters. Only the currency and the available balance can be read back; the account, earned,
 * withdrawable and auto-renew amounts are write-only in this class.
 */
package com.evroria.android.model;

public class Balance {
    private String currency;
    private Money availableBalance;
    private Money accountBalance;
    private Money earnedAmount;
    private Money withdrawableAmount;
    private Money fundsRequiredForAutoRenew;

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * Null until setAvailableBalance is called.
     */
    public Money getAvailableBalance() {
        return availableBalance;
    }

    public void setAvailableBalance(Money availableBalance) {
        this.availableBalance = availableBalance;
    }

    public void setAccountBalance(Money accountBalance) {
        this.accountBalance = accountBalance;
    }

    public void setEarnedAmount(Money earnedAmount) {
        this.earnedAmount = earnedAmount;
    }

    public void setWithdrawableAmount(Money withdrawableAmount) {
        this.withdrawableAmount = withdrawableAmount;
    }

    public void setFundsRequiredForAutoRenew(Money fundsRequiredForAutoRenew) {
        this.fundsRequiredForAutoRenew = fundsRequiredForAutoRenew;
    }
}
