/*
 * Builds a User from a user-info response. It reads a Balance from the nested balance object,
 * hands profile_address to AddressResponseParser to get an Address, and takes id and username from
 * the top level. The User is constructed last, so any failure leaves getUser returning its
 * previous value, null on a fresh parser.
 */
package com.evroria.android.api.json;

import android.util.Log;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Event;
import com.bugsnag.android.OnErrorCallback;
import com.bugsnag.android.Severity;
import com.evroria.android.model.Address;
import com.evroria.android.model.Balance;
import com.evroria.android.model.Money;
import com.evroria.android.model.User;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoResponseParser extends BaseJsonParser {

    private static final String ID = "id";
    private static final String USERNAME = "username";
    private static final String BALANCE = "balance";
    private static final String CURRENCY = "currency";
    private static final String AVAILABLE_BALANCE = "available_balance";
    private static final String ACCOUNT_BALANCE = "account_balance";
    private static final String EARNED_AMOUNT = "earned_amount";
    private static final String WITHDRAWABLE_AMOUNT = "withdrawable_amount";
    private static final String PROFILE_ADDRESS = "profile_address";

    private User user;

    @Override
    public void parseResponse(JSONObject jsonObject) {
        super.parseResponse(jsonObject);
        AddressResponseParser parser;
        Address address;
        try {
            Balance balance = new Balance();

            // All five balance keys are required; each amount is passed to Money as the raw
            // string.
            JSONObject balanceJson = this.jsonObject.getJSONObject(BALANCE);
            balance.setCurrency(balanceJson.getString(CURRENCY));
            balance.setAvailableBalance(new Money(balanceJson.getString(AVAILABLE_BALANCE)));
            balance.setAccountBalance(new Money(balanceJson.getString(ACCOUNT_BALANCE)));
            balance.setEarnedAmount(new Money(balanceJson.getString(EARNED_AMOUNT)));
            balance.setWithdrawableAmount(new Money(balanceJson.getString(WITHDRAWABLE_AMOUNT)));

            parser = new AddressResponseParser();
            // A missing profile_address throws before the User is built, even when the balance
            // parsed.
            parser.parseResponse(this.jsonObject.getJSONObject(PROFILE_ADDRESS));
            address = parser.getAddress();

            // getInt also accepts a numeric string, so an id of "7" gives 7.
            user = new User(this.jsonObject.getInt(ID), this.jsonObject.getString(USERNAME), balance, address);

        } catch (JSONException |
                NullPointerException e) {
            // The caught exception reaches only the log. Bugsnag receives a new Exception with a
            // fixed message, tagged as a warning, and returning true lets that event be sent.
            Log.e(UserInfoResponseParser.class.toString(), e.toString());

            Bugsnag.notify(new Exception("Parsing exception"), new OnErrorCallback() {
                @Override
                public boolean onError(Event event) {
                    event.setSeverity(Severity.WARNING);
                    event.setContext("Host editor dialog has a problem with show");
                    return true;
                }
            });
        }
    }

    public User getUser() {
        return user;
    }
}
