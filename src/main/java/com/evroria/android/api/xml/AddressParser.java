/*
 * Builds an Address from the end tags of an XML response. Each closing field element copies its
 * text into the matching setter. Each closing section element (Registrant, Tech, Admin, Billing,
 * AuxBilling) sets the address type. The last end-tag name is kept in tag, so callers can ask
 * isAddressTag right after parseEndTag to learn whether a section has just closed. They can then
 * take the finished Address and call resetAddress before the next section. Tag names are matched
 * case-insensitively.
 */
package com.evroria.android.api.xml;

import com.evroria.android.model.Address;

import java.util.Map;

public class AddressParser extends ErrorParser {

    public static final String ADDRESS_ADMIN_TAG        = "Admin";
    public static final String ADDRESS_AUXBILLING_TAG   = "AuxBilling";
    public static final String ADDRESS_BILLING_TAG      = "Billing";
    public static final String ADDRESS_REGISTRANT_TAG   = "Registrant";
    public static final String ADDRESS_TECH_TAG         = "Tech";

    private static final String ID = "AddressId";
    private static final String ADDRESS_NAME = "AddressName";
    private static final String ORG_NAME = "OrganizationName";
    private static final String JOB_TITLE = "JobTitle";
    private static final String FIRST_NAME = "FirstName";
    private static final String LAST_NAME = "LastName";
    private static final String ADDRESS1 = "Address1";
    private static final String ADDRESS2 = "Address2";
    /**
     * Matching ignores case, so this also matches "City".
     */
    private static final String CITY = "CITY";
    private static final String STATE_PROVINCE = "StateProvince";
    private static final String STATE_PROVINCE_CHOICE = "StateProvinceChoice";
    private static final String POSTAL_CODE = "PostalCode";
    private static final String ZIP_CODE = "Zip";
    private static final String COUNTRY = "Country";
    private static final String PHONE = "Phone";
    private static final String PHONE_EXT = "PhoneExt";
    private static final String FAX = "Fax";
    private static final String EMAIL_ADDRESS = "EmailAddress";

    /**
     * Collects fields until resetAddress swaps in a fresh instance; getAddress hands out this same
     * object.
     */
    private Address address = new Address();

    /**
     * Name of the most recent end tag, written only by parseEndTag and read by isAddressTag.
     */
    private String tag;

    @Override
    public void parseStartTag(String tag, Map<String, String> attributes, String value) {
        super.parseStartTag(tag, attributes, value);
    }

    @Override
    public void parseEndTag(String tag, Map<String, String> attributes, String value) {
        // The error tags are handled first, then the address fields.
        super.parseEndTag(tag, attributes, value);

        // Kept before the checks below, so isAddressTag answers for this end tag.
        this.tag = tag;

        if (tag.equalsIgnoreCase(ID)) {
            address.setId(value);
        }
        if (tag.equalsIgnoreCase(ADDRESS_NAME)) {
            address.setAddressName(value);
        }
        if (tag.equalsIgnoreCase(ORG_NAME)) {
            address.setOrganizationName(value);
        }
        if (tag.equalsIgnoreCase(JOB_TITLE)) {
            address.setJobTitle(value);
        }
        if (tag.equalsIgnoreCase(FIRST_NAME)) {
            address.setFirstName(value);
        }
        if (tag.equalsIgnoreCase(LAST_NAME)) {
            address.setLastName(value);
        }
        if (tag.equalsIgnoreCase(ADDRESS1)) {
            address.setAddress1(value);
        }
        if (tag.equalsIgnoreCase(ADDRESS2)) {
            address.setAddress2(value);
        }
        if (tag.equalsIgnoreCase(CITY)) {
            address.setCity(value);
        }
        if (tag.equalsIgnoreCase(STATE_PROVINCE)) {
            address.setStateProvince(value);
        }
        if (tag.equalsIgnoreCase(STATE_PROVINCE_CHOICE)) {
            address.setStateProvinceChoice(value);
        }
        if (tag.equalsIgnoreCase(POSTAL_CODE)) {
            address.setPostalCode(value);
        }
        // Zip and PostalCode both go to the postal code, so whichever closes later wins.
        if (tag.equalsIgnoreCase(ZIP_CODE)) {
            address.setPostalCode(value);
        }
        if (tag.equalsIgnoreCase(COUNTRY)) {
            address.setCountry(value);
        }
        if (tag.equalsIgnoreCase(PHONE)) {
            address.setPhone(value);
        }
        if (tag.equalsIgnoreCase(FAX)) {
            // The value is never null here, because the base parser resets the text to an empty
            // string at every start tag.
            address.setFax(removeWhitespace(value));
        }
        if (tag.equalsIgnoreCase(EMAIL_ADDRESS)) {
            address.setEmailAddress(value);
        }
        if (tag.equalsIgnoreCase(PHONE_EXT)) {
            address.setPhoneExt(removeWhitespace(value));
        }
        // address type codes: 1 registrant, 2 tech, 3 admin, 4 billing, 5 aux billing
        if(tag.equalsIgnoreCase(ADDRESS_REGISTRANT_TAG)) {
            address.setType(1);
        }
        if(tag.equalsIgnoreCase(ADDRESS_ADMIN_TAG)) {
            address.setType(3);
        }
        if(tag.equalsIgnoreCase(ADDRESS_TECH_TAG)) {
            address.setType(2);
        }
        if(tag.equalsIgnoreCase(ADDRESS_BILLING_TAG)) {
            address.setType(4);
        }
        if(tag.equalsIgnoreCase(ADDRESS_AUXBILLING_TAG)) {
            address.setType(5);
        }
    }

    public Address getAddress() {
        return address;
    }

    public void resetAddress() {
        this.address = new Address();
    }

    /**
     * tag stays null until the first parseEndTag, so call this only after at least one end tag has
     * been parsed.
     */
    public Boolean isAddressTag() {
        return this.tag.equalsIgnoreCase(ADDRESS_REGISTRANT_TAG) ||
               this.tag.equalsIgnoreCase(ADDRESS_ADMIN_TAG)      ||
               this.tag.equalsIgnoreCase(ADDRESS_TECH_TAG)       ||
               this.tag.equalsIgnoreCase(ADDRESS_BILLING_TAG)    ||
               this.tag.equalsIgnoreCase(ADDRESS_AUXBILLING_TAG);
    }

    /**
     * Strips every whitespace character, so " 555 12\n34" becomes "5551234".
     */
    private String removeWhitespace(String s) {
        return s.replace("\n", "").replaceAll("\\s+", "");
    }
}
