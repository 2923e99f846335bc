/*
 * Reads a registrar-lock response into one Domain, taking the name and lock state from the
 * attributes of the result element.
 */
package com.evroria.android.api.xml;

import com.evroria.android.model.Domain;

import java.util.Map;

public class DomainRegistrarLockStatusParser extends ErrorParser {

    private static final String TAG_NAME = "DomainGetRegistrarLockResult";
    private static final String DOMAIN = "Domain";
    private static final String LOCK_STATUS = "RegistrarLockStatus";

    private Domain domain = new Domain();

    @Override
    public void parseStartTag(String tag, Map<String, String> attributes, String value) {
        super.parseStartTag(tag, attributes, value);

        if(tag.equalsIgnoreCase(TAG_NAME)) {
            if(attributes.get(DOMAIN) != null) {
                domain.setName(attributes.get(DOMAIN));
            }
            if(attributes.get(LOCK_STATUS) != null) {
                // Only "true" in any case marks the domain locked; any other value unlocks it.
                domain.setIsLocked(booleanAttributeValue(attributes.get(LOCK_STATUS)));
            }
        }
    }

    @Override
    public void parseEndTag(String tag, Map<String, String> attributes, String value) {
        super.parseEndTag(tag, attributes, value);
    }

    public Domain getDomain() {
        return this.domain;
    }
}
