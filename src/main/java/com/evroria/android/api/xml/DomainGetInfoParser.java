/*
 * Reads a domain-info response into one Domain. The result element's attributes give the name,
 * numeric id and lock state, and the closing CreatedDate and ExpiredDate tags supply the dates as
 * text.
 */
package com.evroria.android.api.xml;

import com.evroria.android.model.Domain;

import java.util.Map;

public class DomainGetInfoParser extends ErrorParser {

    private static final String TAG_NAME = "DomainGetInfoResult";
    private static final String DOMAIN_NAME = "DomainName";
    private static final String ID = "ID";
    private static final String STATUS = "Status";
    private static final String STATUS_LOCKED = "Locked";

    private static final String TAG_CREATED = "CreatedDate";
    private static final String TAG_EXPIRED = "ExpiredDate";
    private static final String TAG_WHOIS = "Whoisguard";
    private static final String ENABLED = "Enabled";

    private Domain domain = new Domain();

    @Override
    public void parseStartTag(String tag, Map<String, String> attributes, String value) {
        super.parseStartTag(tag, attributes, value);

        if(tag.equalsIgnoreCase(TAG_NAME)) {

            if(attributes.get(DOMAIN_NAME) != null) {
                domain.setName(attributes.get(DOMAIN_NAME));
            }
            if(attributes.get(ID) != null) {
                // ID must parse as an integer, or Integer.valueOf throws.
                domain.setId(Integer.valueOf(attributes.get(ID)));
            }
            if(attributes.get(STATUS) != null) {
                // "Locked" in any case marks the domain locked; any other present status unlocks
                // it, and a missing Status leaves it unchanged.
                if(attributes.get(STATUS).equalsIgnoreCase(STATUS_LOCKED)) {
                    domain.setIsLocked(true);
                }
                else {
                    domain.setIsLocked(false);
                }
            }
        }
        if(tag.equalsIgnoreCase(TAG_WHOIS)) {
            attributes.get(ENABLED);
        }
    }

    @Override
    public void parseEndTag(String tag, Map<String, String> attributes, String value) {
        super.parseEndTag(tag, attributes, value);

        if(tag.equalsIgnoreCase(TAG_CREATED)) {
            // Every CreatedDate overwrites the last one, so the final occurrence wins.
            domain.setCreated(value);
        }

        if(tag.equalsIgnoreCase(TAG_EXPIRED)) {
            // Stores the value only while no expiry is set, so the first ExpiredDate is kept and
            // later ones are ignored.
            if(domain.getExpires() == null) {
                domain.setExpires(value);
            }
        }
    }

    public Domain getDomain() {
        return domain;
    }
}
