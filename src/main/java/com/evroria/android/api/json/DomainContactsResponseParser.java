/*
 * Builds a fresh DomainContact on each parseResponse call from the response's "contacts" object.
 * The three registrant nexus strings are copied directly. The registrant, tech, admin and
 * aux_billing objects are each parsed by AddressResponseParser, tagged with a numeric type and
 * appended to the contact's address list. Without a "contacts" key the result is an empty
 * DomainContact.
 */
package com.evroria.android.api.json;

import com.evroria.android.model.Address;
import com.evroria.android.model.DomainContact;

import org.json.JSONException;
import org.json.JSONObject;

public class DomainContactsResponseParser extends BaseJsonParser {

    private static final String REGISTRANT_NEXUS = "registrant_nexus";
    private static final String REGISTRANT_COUNTRY = "registrant_nexus_country";
    private static final String REGISTRANT_PURPOSE = "registrant_purpose";
    private static final String CONTACTS = "contacts";
    public static final String REGISTRANT = "registrant";
    public static final String TECH = "tech";
    public static final String ADMIN = "admin";
    public static final String AUX_BILLING = "aux_billing";

    /**
     * Null until parseResponse has run.
     */
    private DomainContact domainContactsModel;

    public DomainContact getDomainContactsModel() {
        return domainContactsModel;
    }

    @Override
    public void parseResponse(JSONObject json) {
        super.parseResponse(json);
        domainContactsModel = new DomainContact();
        try {

            if (this.jsonObject.has(CONTACTS)) {
                JSONObject contacts = this.jsonObject.getJSONObject(CONTACTS);

                if (contacts.has(REGISTRANT_NEXUS)) {
                    domainContactsModel.setRegistrantNexus(contacts.getString(REGISTRANT_NEXUS));
                }

                if (contacts.has(REGISTRANT_COUNTRY)) {
                    domainContactsModel.setRegistrantNexusCountry(contacts.getString(REGISTRANT_COUNTRY));
                }

                if (contacts.has(REGISTRANT_PURPOSE)) {
                    domainContactsModel.setRegistrantPurpose(contacts.getString(REGISTRANT_PURPOSE));
                }

                // Roles are appended in this order and missing ones are skipped, so list positions
                // are not fixed: with no tech object, admin sits at index 1. Only the type value
                // (1, 2, 3 or 5) identifies the role.
                addAddressFromJSON(contacts, REGISTRANT, 1);

                addAddressFromJSON(contacts, TECH, 2);

                addAddressFromJSON(contacts, ADMIN, 3);

                addAddressFromJSON(contacts, AUX_BILLING, 5);

            }

        } catch (JSONException e) {
            // On a type mismatch, fields and addresses added before the failure remain in the
            // model.
            e.printStackTrace();
        }
    }

    private void addAddressFromJSON(JSONObject contacts, String key, int type) throws JSONException {
        if (contacts.has(key)) {
            AddressResponseParser parser = new AddressResponseParser();
            parser.parseResponse(contacts.getJSONObject(key));
            Address address = parser.getAddress();

            address.setType(type);
            domainContactsModel.getAddressList().add(address);
        }
    }
}
