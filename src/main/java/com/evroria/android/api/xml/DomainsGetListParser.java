/*
 * Lists a user's domains, adding one Domain for each closing Domain tag. Each Domain is built from
 * attribute values, and the list is returned in document order.
 */
package com.evroria.android.api.xml;

import com.evroria.android.model.Domain;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DomainsGetListParser extends ErrorParser {

    public static final String TAG_NAME = "Domain";

    private static final String ID = "ID";
    private static final String NAME = "Name";
    private static final String USER = "User";
    private static final String CREATED = "Created";
    private static final String EXPIRES = "Expires";
    private static final String IS_EXPIRED = "IsExpired";
    private static final String IS_LOCKED = "IsLocked";
    private static final String AUTORENEW = "AutoRenew";
    private static final String WHOISGUARD = "WhoisGuard";

    private List<Domain> domainList = new ArrayList<Domain>();

    @Override
    public void parseEndTag(String tag, Map<String, String> attributes, String value) {
        // The attributes passed in belong to the most recent start tag, not necessarily to the
        // element that is closing. This yields the Domain's own attributes only when the Domain
        // element has no child elements.
        super.parseEndTag(tag, attributes, value);

        if (tag.equalsIgnoreCase(TAG_NAME)) {

            Domain domain = new Domain();

            if (attributes.get(ID) != null) {
                // ID must parse as an integer, or Integer.valueOf throws.
                domain.setId(Integer.valueOf(attributes.get(ID)));
            }
            if (attributes.get(NAME) != null) {
                domain.setName(attributes.get(NAME));
            }
            if (attributes.get(USER) != null) {
                domain.setUser(attributes.get(USER));
            }
            if (attributes.get(CREATED) != null) {
                domain.setCreated(attributes.get(CREATED));
            }
            if (attributes.get(EXPIRES) != null) {
                domain.setExpires(attributes.get(EXPIRES));
            }
            if (attributes.get(IS_EXPIRED) != null) {
                // These three flags are true only for "true" in any case and false for any other
                // present value; absent attributes leave them unchanged.
                domain.setIsExpired(booleanAttributeValue(attributes.get(IS_EXPIRED)));
            }
            if (attributes.get(IS_LOCKED) != null) {
                domain.setIsLocked(booleanAttributeValue(attributes.get(IS_LOCKED)));
            }
            if (attributes.get(AUTORENEW) != null) {
                domain.setAutoRenew(booleanAttributeValue(attributes.get(AUTORENEW)));
            }
            attributes.get(WHOISGUARD);

            // Added even when no attributes match, so the list holds one entry per Domain end tag.
            domainList.add(domain);
        }
    }

    public List<Domain> getDomainList() {
        return domainList;
    }

    /**
     * Maps "ENABLED" in any case to 1 and every other value to 0; a null argument throws.
     */
    private Integer parseWhoisGuardValue(String val) {
        if(val.equalsIgnoreCase("ENABLED")) {
            return 1;
        }
        return 0;
    }
}
