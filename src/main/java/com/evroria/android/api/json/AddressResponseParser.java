/*
 * Copies one address JSON object into an Address, setting each property only when its key is
 * present, so absent keys leave the Address's own defaults. Most keys map to setters of the same
 * meaning, with a few renamed: "organization" goes to organizationName, "state" to stateProvince,
 * "zip" to postalCode and "email" to emailAddress. AddressListParser and
 * DomainContactsResponseParser create one parser per address and read the result through
 * getAddress.
 */
package com.evroria.android.api.json;

import android.util.Log;

import com.evroria.android.model.Address;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressResponseParser extends BaseJsonParser {
    private static final String USERNAME = "username";
    private static final String ID = "id";
    private static final String ADDRESS_NAME = "address_name";
    private static final String DEFAULT_ADDRESS = "default_address";
    private static final String FIRST_NAME = "first_name";
    private static final String LAST_NAME = "last_name";
    private static final String JOB_TITLE = "job_title";
    private static final String ORG_NAME = "organization";
    private static final String ADDRESS1 = "address_1";
    private static final String ADDRESS2 = "address_2";
    private static final String CITY = "city";
    private static final String STATE_PROVINCE = "state";
    private static final String ZIP_CODE = "zip";
    private static final String COUNTRY = "country";
    private static final String PHONE = "phone";
    private static final String FAX = "fax";
    private static final String EMAIL_ADDRESS = "email";
    private static final String VALID = "valid";
    private static final String PHONE_EXT = "phone_ext";
    /**
     * The Address is created once per parser, so parsing a second object with the same instance
     * writes into and returns the same Address.
     */
    private Address address = new Address();


    @Override
    public void parseResponse(JSONObject json) {
        super.parseResponse(json);

        try {
            if(json.has(ID)) {
                // getString also accepts a numeric id and returns its text, so 0 becomes "0",
                // which AddressListParser later parses back to detect the default address.
                address.setId(json.getString(ID));
            }

            if(json.has(USERNAME)) {
                address.setUserName(json.getString(USERNAME));
            }

            if(json.has(ADDRESS_NAME)) {
                address.setAddressName(json.getString(ADDRESS_NAME));
            }

            if(json.has(DEFAULT_ADDRESS)) {
                // getBoolean accepts true or false, or the strings "true" or "false"; any other
                // value throws JSONException.
                address.setDefaultAddress(json.getBoolean(DEFAULT_ADDRESS));
            }

            if (json.has(FIRST_NAME)) {
                address.setFirstName(json.getString(FIRST_NAME));
            }

            if (json.has(LAST_NAME)) {
                address.setLastName(json.getString(LAST_NAME));
            }

            if (json.has(JOB_TITLE)) {
                address.setJobTitle(json.getString(JOB_TITLE));
            }

            if (json.has(ORG_NAME)) {
                address.setOrganizationName(json.getString(ORG_NAME));
            }

            if (json.has(ADDRESS1)) {
                address.setAddress1(json.getString(ADDRESS1));
            }

            if (json.has(ADDRESS2)) {
                address.setAddress2(json.getString(ADDRESS2));
            }

            if (json.has(CITY)) {
                address.setCity(json.getString(CITY));
            }

            if (json.has(STATE_PROVINCE)) {
                address.setStateProvince(json.getString(STATE_PROVINCE));
            }

            if (json.has(ZIP_CODE)) {
                address.setPostalCode(json.getString(ZIP_CODE));
            }

            if (json.has(COUNTRY)) {
                address.setCountry(json.getString(COUNTRY));
            }

            if (json.has(PHONE)) {
                address.setPhone(json.getString(PHONE));
            }

            if (json.has(FAX)) {
                address.setFax(json.getString(FAX));
            }

            if (json.has(PHONE_EXT)) {
                address.setPhoneExt(json.getString(PHONE_EXT));
            }

            if (json.has(EMAIL_ADDRESS)) {
                address.setEmailAddress(json.getString(EMAIL_ADDRESS));
            }

            if(json.has(VALID)) {
                // AddressListParser filters on this valid flag when it is told to ignore invalid
                // addresses.
                address.setValid(json.getBoolean(VALID));
            }
        } catch (JSONException exp) {
            // On a type mismatch, parsing stops at that key: fields set before it stay, later ones
            // are skipped, and the partly filled Address is still returned.
            Log.e(AddressResponseParser.class.toString(), exp.toString());
        }

    }

    public Address getAddress() {
        return address;
    }
}
