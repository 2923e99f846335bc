/*
 * Fills one Balance from the attributes of the UserGetBalancesResult start tag: the currency as
 * text and five amounts, each wrapped in Money. The Balance exists from construction, so
 * getBalance returns an object even when the response holds only errors. In that case its fields
 * stay at whatever Balance defaults them to.
 */
package com.evroria.android.api.xml;

import com.evroria.android.model.Balance;
import com.evroria.android.model.Money;

import java.util.Map;

public class UserGetBalanceParser extends ErrorParser {

    private static final String TAG_NAME = "UserGetBalancesResult";
    private static final String CURRENCY = "Currency";
    private static final String AVAILABLE_BALANCE = "AvailableBalance";
    private static final String ACCOUNT_BALANCE = "AccountBalance";
    private static final String EARNED_AMOUNT = "EarnedAmount";
    private static final String WITHDRAWABLE_AMOUNT = "WithdrawableAmount";
    private static final String FUNDS_FOR_AUTORENEW = "FundsRequiredForAutoRenew";

    private Balance balance;

    public UserGetBalanceParser() {
        balance = new Balance();
    }

    @Override
    public void parseStartTag(String tagName, Map<String, String> attrs, String currentValue) {
        super.parseStartTag(tagName, attrs, currentValue);

        if (tagName.equalsIgnoreCase(TAG_NAME)) {

            // Currency is copied even when empty, unlike the amounts below.
            if (attrs.get(CURRENCY) != null) {
                balance.setCurrency(attrs.get(CURRENCY));
            }
            // An amount is converted only when present and non-empty. AvailableBalance="" leaves
            // the field untouched instead of handing an empty string to Money, while
            // AvailableBalance="12.50" becomes new Money("12.50").
            if (attrs.get(AVAILABLE_BALANCE) != null && !attrs.get(AVAILABLE_BALANCE).equalsIgnoreCase("")) {
                balance.setAvailableBalance(new Money(attrs.get(AVAILABLE_BALANCE)));
            }
            if (attrs.get(ACCOUNT_BALANCE) != null && !attrs.get(ACCOUNT_BALANCE).equalsIgnoreCase("")) {
                balance.setAccountBalance(new Money(attrs.get(ACCOUNT_BALANCE)));
            }
            if (attrs.get(EARNED_AMOUNT) != null && !attrs.get(EARNED_AMOUNT).equalsIgnoreCase("")) {
                balance.setEarnedAmount(new Money(attrs.get(EARNED_AMOUNT)));
            }
            if (attrs.get(WITHDRAWABLE_AMOUNT) != null && !attrs.get(WITHDRAWABLE_AMOUNT).equalsIgnoreCase("")) {
                balance.setWithdrawableAmount(new Money(attrs.get(WITHDRAWABLE_AMOUNT)));
            }
            // A repeated result tag overwrites only the amounts it carries; fields absent from the
            // later tag keep their earlier values.
            if (attrs.get(FUNDS_FOR_AUTORENEW) != null && !attrs.get(FUNDS_FOR_AUTORENEW).equalsIgnoreCase("")) {
                balance.setFundsRequiredForAutoRenew(new Money(attrs.get(FUNDS_FOR_AUTORENEW)));
            }
        }
    }

    @Override
    public void parseEndTag(String tagName, Map<String, String> attrs, String currentValue) {
        super.parseEndTag(tagName, attrs, currentValue);
    }

    public Balance getBalance() {
        return balance;
    }
}
