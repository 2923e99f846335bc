/*
 * Serializes a CreditCard with its billing address, plus an amount and a url, into a nested JSON
 * body. The card, amount and url come from setters that must run before toJson. toJson
 * dereferences the card and its billing address, and only JSONException is caught, so a card or
 * address left null throws out of toJson.
 */
package com.evroria.android.api.request.params;

import android.content.Context;

import com.evroria.android.model.Address;
import com.evroria.android.model.CreditCard;

import org.json.JSONException;
import org.json.JSONObject;

public class GetStripeTokenParams extends RequestParams {

    public static final String PARAM_CREDIT_CARD = "credit_card";
    public static final String PARAM_TYPE = "type";
    public static final String PARAM_FIRST_4 = "first_4";
    public static final String PARAM_LAST_4 = "last_4";
    public static final String PARAM_EXP_MONTH = "exp_month";
    public static final String PARAM_EXP_YEAR = "exp_year";
    public static final String PARAM_CVC = "cvc";
    public static final String PARAM_NAME = "name";
    public static final String PARAM_BILLING_ADDRESS = "billing_address";
    public static final String PARAM_FIRST_NAME = "first_name";
    public static final String PARAM_LAST_NAME = "last_name";
    public static final String PARAM_ADDRESS_1 = "address_1";
    public static final String PARAM_ADDRESS_2 = "address_2";
    public static final String PARAM_CITY = "city";
    public static final String PARAM_STATE = "state";
    public static final String PARAM_ZIP = "zip";
    public static final String PARAM_COUNTRY = "country";
    public static final String PARAM_AMOUNT = "amount";
    public static final String PARAM_NUMBER = "number";
    public static final String PARAM_ID = "id";
    public static final String PARAM_URL = "url";
    private CreditCard creditCard;
    private String amount;
    private String url;

    public GetStripeTokenParams(Context context) {
        super(context);
        // An expired access token blocks sending, through the check in ApiRequest.
        authTokenMandatory = true;
    }

    public void setCreditCard(CreditCard creditCard) {
        this.creditCard = creditCard;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();

        try {

            JSONObject jsonObjectCreditCard = new JSONObject();

            // The resulting shape: credit_card holds id, number with first_4 and last_4,
            // exp_month, exp_year, name and billing_address. amount and url sit at the top level.
            jsonObjectCreditCard.put(PARAM_ID, creditCard.getId());

            JSONObject jsonObjectNumber = new JSONObject();

            // Only the card's first-four and last-four values go into number; no full number field
            // is built here.
            jsonObjectNumber.put(PARAM_FIRST_4, creditCard.getFirst4());
            jsonObjectNumber.put(PARAM_LAST_4, creditCard.getLast4());

            jsonObjectCreditCard.put(PARAM_NUMBER, jsonObjectNumber);

            jsonObjectCreditCard.put(PARAM_EXP_MONTH, creditCard.getExpMonth());
            jsonObjectCreditCard.put(PARAM_EXP_YEAR, creditCard.getExpYear());

            jsonObjectCreditCard.put(PARAM_NAME, creditCard.getName());


            JSONObject jsonObjectBilling = new JSONObject();

            Address address = creditCard.getBillingAddress();

            // Model names map to the request's keys: stateProvince becomes state, postalCode
            // becomes zip and address1 becomes address_1.
            jsonObjectBilling.put(PARAM_FIRST_NAME, address.getFirstName());
            jsonObjectBilling.put(PARAM_LAST_NAME, address.getLastName());
            jsonObjectBilling.put(PARAM_ADDRESS_1, address.getAddress1());
            // A null address line, like any null value put here, drops its key instead of sending
            // JSON null.
            jsonObjectBilling.put(PARAM_ADDRESS_2, address.getAddress2());
            jsonObjectBilling.put(PARAM_CITY, address.getCity());
            jsonObjectBilling.put(PARAM_STATE, address.getStateProvince());
            jsonObjectBilling.put(PARAM_ZIP, address.getPostalCode());
            jsonObjectBilling.put(PARAM_COUNTRY, address.getCountry());

            jsonObjectCreditCard.put(PARAM_BILLING_ADDRESS, jsonObjectBilling);

            jsonObject.put(PARAM_CREDIT_CARD, jsonObjectCreditCard);

            // amount stays the string that was set; no numeric conversion happens here.
            jsonObject.put(PARAM_AMOUNT, amount);

            jsonObject.put(PARAM_URL, url);


        } catch (JSONException e) {
            // A JSONException is printed and the partly built body is returned.
            e.printStackTrace();
        }

        return jsonObject;
    }
}
