/*
 * Collects one Domain per DomainCheckResult start tag, named from its Domain attribute, into a
 * list in document order.
 */
package com.evroria.android.api.xml;

import com.evroria.android.model.Domain;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DomainCheckParser extends ErrorParser {

    private static final String TAG_NAME = "DomainCheckResult";

    private static final String DOMAIN = "Domain";
    private static final String AVAILABLE = "Available";

    private List<Domain> domains = new ArrayList<Domain>();

    @Override
    public void parseStartTag(String tag, Map<String, String> attrs, String value) {
        super.parseStartTag(tag, attrs, value);

        if (tag.equalsIgnoreCase(TAG_NAME)) {

            // Each result element adds a Domain, even one with no Domain attribute, so the list
            // size equals the number of result elements.
            Domain domain = new Domain();
            if(attrs.get(DOMAIN) != null) {
                domain.setName(attrs.get(DOMAIN));
            }
            attrs.get(AVAILABLE);

            domains.add(domain);
        }
    }

    @Override
    public void parseEndTag(String tag, Map<String, String> attrs, String value) {
        super.parseEndTag(tag, attrs, value);
    }

    public List<Domain> getDomains() {
        return domains;
    }
}
