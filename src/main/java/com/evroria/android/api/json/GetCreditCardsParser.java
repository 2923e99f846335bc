/*
 * Builds the list of saved credit cards from a response's "cards" array, one CreditCard per
 * element. Each card field is copied only when its key is present. A nested billing_address object
 * is read inline into an Address with eight fields and attached to the card. Results accumulate in
 * creditCards, which getCreditCards returns after parseResponse.
 */
package com.evroria.android.api.json;

import com.evroria.android.model.Address;
import com.evroria.android.model.CreditCard;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCreditCardsParser extends BaseJsonParser {

    private static final String CARDS = "cards";
    private static final String ID = "id";
    private static final String CUSTOMER_ID = "customer_id";
    private static final String APPLICATION_ID = "application_id";
    private static final String FRIENDLY_NAME = "friendly_name";
    private static final String NAME = "name";
    private static final String TYPE = "type";
    private static final String FIRST_4 = "first_4";
    private static final String LAST_4 = "last_4";
    private static final String EXP_MONTH = "exp_month";
    private static final String EXP_YEAR = "exp_year";
    private static final String DEFAULT = "default";

    private static final String BILLING_ADDRESS = "billing_address";
    private static final String FIRST_NAME = "first_name";
    private static final String LAST_NAME = "last_name";
    private static final String ADDRESS_1 = "address_1";
    private static final String ADDRESS_2 = "address_2";
    private static final String CITY = "city";
    private static final String STATE = "state";
    private static final String ZIP = "zip";
    private static final String COUNTRY = "country";

    /**
     * The list is never cleared, so parsing twice with one instance appends the second response's
     * cards to the first.
     */
    private List<CreditCard> creditCards = new ArrayList<CreditCard>();

    public List<CreditCard> getCreditCards() {
        return creditCards;
    }

    @Override
    public void parseResponse(JSONObject json) {
        super.parseResponse(json);
        try {
            // isNull is true both for a missing key and for an explicit JSON null, so either case
            // leaves the list empty without an exception.
            if (!this.jsonObject.isNull(CARDS)) {
                // A "cards" value that is not an array throws JSONException, which the handler
                // below catches.
                JSONArray cardsField = this.jsonObject.getJSONArray(CARDS);

                for (int i = 0; i < cardsField.length(); i++) {

                    JSONObject cardField = cardsField.getJSONObject(i);

                    CreditCard creditCard = new CreditCard();

                    if (cardField.has(ID)) {
                        // getString returns a numeric id as its text, so 123 is stored as "123".
                        creditCard.setId(cardField.getString(ID));
                    }
                    if (cardField.has(CUSTOMER_ID)) {
                        creditCard.setCustomerId(cardField.getString(CUSTOMER_ID));
                    }
                    if (cardField.has(APPLICATION_ID)) {
                        creditCard.setApplicationId(cardField.getString(APPLICATION_ID));
                    }
                    if (cardField.has(FRIENDLY_NAME)) {
                        creditCard.setFriendlyName(cardField.getString(FRIENDLY_NAME));
                    }
                    if (cardField.has(NAME)) {
                        creditCard.setName(cardField.getString(NAME));
                    }
                    if (cardField.has(TYPE)) {
                        creditCard.setType(cardField.getString(TYPE));
                    }
                    if (cardField.has(FIRST_4)) {
                        creditCard.setFirst4(cardField.getString(FIRST_4));
                    }
                    if (cardField.has(LAST_4)) {
                        creditCard.setLast4(cardField.getString(LAST_4));
                    }
                    if (cardField.has(EXP_MONTH)) {
                        // Month and year stay strings, so a numeric 7 is stored as "7", not "07".
                        creditCard.setExpMonth(cardField.getString(EXP_MONTH));
                    }
                    if (cardField.has(EXP_YEAR)) {
                        creditCard.setExpYear(cardField.getString(EXP_YEAR));
                    }
                    if (cardField.has(DEFAULT)) {
                        // getBoolean accepts true or false, or the strings "true" or "false";
                        // anything else throws and ends parsing.
                        creditCard.setDefaultCreditCard(cardField.getBoolean(DEFAULT));
                    }

                    if (cardField.has(BILLING_ADDRESS)) {

                        // Parsed inline rather than through AddressResponseParser, so only these
                        // eight keys are read. "state" maps to stateProvince and "zip" to
                        // postalCode, and other keys such as id or phone are ignored.
                        JSONObject addressField = cardField.getJSONObject(BILLING_ADDRESS);

                        Address address = new Address();

                        if (addressField.has(FIRST_NAME)) {
                            address.setFirstName(addressField.getString(FIRST_NAME));
                        }
                        if (addressField.has(LAST_NAME)) {
                            address.setLastName(addressField.getString(LAST_NAME));
                        }
                        if (addressField.has(ADDRESS_1)) {
                            address.setAddress1(addressField.getString(ADDRESS_1));
                        }
                        if (addressField.has(ADDRESS_2)) {
                            address.setAddress2(addressField.getString(ADDRESS_2));
                        }
                        if (addressField.has(CITY)) {
                            address.setCity(addressField.getString(CITY));
                        }
                        if (addressField.has(STATE)) {
                            address.setStateProvince(addressField.getString(STATE));
                        }
                        if (addressField.has(ZIP)) {
                            address.setPostalCode(addressField.getString(ZIP));
                        }
                        if (addressField.has(COUNTRY)) {
                            address.setCountry(addressField.getString(COUNTRY));
                        }

                        // Called only when billing_address exists; otherwise setBillingAddress is
                        // never called for this card.
                        creditCard.setBillingAddress(address);
                    }

                    // A card is added only after all its fields succeed, so a JSONException drops
                    // this card and every later one, while earlier cards stay in the list.
                    creditCards.add(creditCard);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
