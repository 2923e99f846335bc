/*
 * Builds a DomainContact from a contacts response. The start of the result element supplies the
 * domain and its numeric id. End tags supply the registrant nexus fields. When AddressParser
 * reports that a contact section has closed, the Address it collected is appended to the contact's
 * address list and a new Address is started for the next section.
 */
package com.evroria.android.api.xml;

import com.evroria.android.model.DomainContact;

import java.util.Map;

public class DomainContactsListParser extends AddressParser {
    private static final String TAG_NAME = "DomainContactsResult";
    private static final String DOMAIN_NAME_ID = "domainnameid";
    private static final String TAG_REGISTRANT_NEXUS = "RegistrantNexus";
    private static final String TAG_REGISTRANT_COUNTRY = "RegistrantNexusCountry";
    private static final String TAG_REGISTRANT_PURPOSE = "RegistrantPurpose";
    private static final String DOMAIN = "Domain";

    private DomainContact domainContact = new DomainContact();


    @Override
    public void parseStartTag(String tag, Map<String, String> attributes, String value) {
        super.parseStartTag(tag, attributes, value);

        if(tag.equalsIgnoreCase(TAG_NAME)) {
            domainContact.setDomain(attributes.get(DOMAIN));
            // The domainnameid attribute must be present and hold an integer; Integer.valueOf
            // throws otherwise. The lookup uses the exact lowercase key.
            domainContact.setId(Integer.valueOf(attributes.get(DOMAIN_NAME_ID)));
        }
    }

    @Override
    public void parseEndTag(String tag, Map<String, String> attributes, String value) {
        // Runs first, so the address fields and tag name are updated before isAddressTag is
        // checked below.
        super.parseEndTag(tag, attributes, value);

        if(tag.equalsIgnoreCase(TAG_REGISTRANT_NEXUS)) {
            domainContact.setRegistrantNexus(value);
        }
        if(tag.equalsIgnoreCase(TAG_REGISTRANT_COUNTRY)) {
            domainContact.setRegistrantNexusCountry(value);
        }
        if(tag.equalsIgnoreCase(TAG_REGISTRANT_PURPOSE)) {
            domainContact.setRegistrantPurpose(value);
        }
        // For example, closing Registrant after FirstName "a" appends an Address with first name
        // "a" and type 1, then starts a blank one.
        if(isAddressTag()) {
            domainContact.getAddressList().add(getAddress());
            // Without this, the next section would write into the Address object already stored in
            // the list.
            resetAddress();
        }
    }

    public DomainContact getDomainContact() {
        return  domainContact;
    }
}
