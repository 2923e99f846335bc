/*
 * Form parameters for creating or updating an address. The first constructor adds the current
 * username and marks auth mandatory. The second constructor also adds every field of the given
 * Address.
 */
package com.evroria.android.api.request.params;

import android.content.Context;

import com.evroria.android.model.Address;

public class UpdateAddressParams extends RequestParams {
    /**
     * Hides the inherited address_id key, so within this class the address id is sent as id.
     */
    public static final String PARAM_ADDRESS_ID = "id";
    public static final String PARAM_ADDRESS_NAME = "address_name";
    public static final String PARAM_EMAIL_ADDRESS = "email";
    public static final String PARAM_LAST_NAME = "last_name";
    public static final String PARAM_FIRST_NAME = "first_name";
    public static final String PARAM_JOB_TITLE = "job_title";
    public static final String PARAM_ORG = "organization";
    public static final String PARAM_ADDRESS1 = "address_1";
    public static final String PARAM_ADDRESS2 = "address_2";
    public static final String PARAM_CITY = "city";
    public static final String PARAM_STATE = "state";
    public static final String PARAM_COUNTRY = "country";
    public static final String PARAM_ZIP = "zip";
    public static final String PARAM_PHONE = "phone";
    public static final String PARAM_PHONE_EXT = "phone_ext";
    public static final String PARAM_FAX = "fax";

    public UpdateAddressParams(Context context) {
        super(context);
        this.add(PARAM_NEW_USERNAME, getUsername());
        authTokenMandatory = true;
    }

    /**
     * Chains to the first constructor, so the username and auth flag are set before any address
     * field.
     */
    public UpdateAddressParams(Context context, Address address) {
        this(context);
        // The id is only sent when the address has one.
        if (address.getId() != null) {
            add(PARAM_ADDRESS_ID, address.getId());
        }
        // Falls back to a fixed name when the address has none, so an address name is always sent.
        add(PARAM_ADDRESS_NAME, address.getAddressName() != null ? address.getAddressName() : "Temporary renew address");
        // The remaining fields are added as they are, without checks.
        add(PARAM_EMAIL_ADDRESS, address.getEmailAddress());
        add(PARAM_FIRST_NAME, address.getFirstName());
        add(PARAM_LAST_NAME, address.getLastName());
        add(PARAM_JOB_TITLE, address.getJobTitle());
        add(PARAM_ORG, address.getOrganizationName());
        add(PARAM_ADDRESS1, address.getAddress1());
        add(PARAM_ADDRESS2, address.getAddress2());
        add(PARAM_CITY, address.getCity());
        add(PARAM_STATE, address.getStateProvince());
        add(PARAM_ZIP, address.getPostalCode());
        add(PARAM_COUNTRY, address.getCountry());
        add(PARAM_PHONE, address.getPhone());
        add(PARAM_PHONE_EXT, address.getPhoneExt());
        add(PARAM_FAX, address.getFax());
    }
}
