/*
 * Builds the JSON body for saving a new payment card. Callers set the card, amount, url and token
 * through the setters. toJson then nests the card's first and last four digits, expiry, address
 * block, cvc and type under credit_card. Amount, url, token and the current username go at the top
 * level. The card must be set before toJson, since its getters are called without a null check.
 */
package com.evroria.android.api.request.params;

import android.content.Context;

import com.evroria.android.model.CreditCard;
import com.evroria.android.util.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveNewCardParams extends RequestParams {
    public static final String PARAM_CREDIT_CARD = "credit_card";
    public static final String PARAM_NUMBER = "number";
    public static final String PARAM_FIRST_4 = "first_4";
    public static final String PARAM_LAST_4 = "last_4";
    public static final String PARAM_EXP_MONTH = "exp_month";
    public static final String PARAM_EXP_YEAR = "exp_year";
    public static final String PARAM_CVC = "cvc";
    public static final String PARAM_TYPE = "type";
    public static final String PARAM_AMOUNT = "amount";
    public static final String PARAM_URL = "url";
    /**
     * Hides the inherited token key, so within this class the token field is sent as stripe_token.
     */
    public static final String PARAM_TOKEN = "stripe_token";
    private CreditCard creditCard;
    private String amount;
    private String url;
    private String token;

    public SaveNewCardParams(Context context) {
        super(context);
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

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            JSONObject creditCardJson = new JSONObject();
            // Only the first and last four digits go into the number object, never the full
            // number.
            JSONObject numberJson = new JSONObject();
            numberJson.put(PARAM_FIRST_4, creditCard.getFirst4());
            numberJson.put(PARAM_LAST_4, creditCard.getLast4());
            creditCardJson.put(PARAM_NUMBER, numberJson);
            creditCardJson.put(PARAM_EXP_MONTH, creditCard.getExpMonth());
            creditCardJson.put(PARAM_EXP_YEAR, creditCard.getExpYear());
            Utility.addAddressBlock(context, creditCardJson, true);
            creditCardJson.put(PARAM_CVC, creditCard.getCvc());
            creditCardJson.put(PARAM_TYPE, creditCard.getType());
            json.put(PARAM_CREDIT_CARD, creditCardJson);
            json.put(PARAM_AMOUNT, amount);
            // An unset amount, url or token leaves its key out, because org.json drops a key that
            // is put with a null value.
            json.put(PARAM_URL, url);
            json.put(PARAM_TOKEN, token);
            json.put(PARAM_NEW_USERNAME, getUsername());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }
}
