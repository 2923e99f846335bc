/*
 * Fills one DomainDns from a DNS-list response. The result element's attributes give the domain
 * and whether custom DNS is used, and each closing Nameserver tag appends its text to the
 * nameserver list.
 */
package com.evroria.android.api.xml;

import com.evroria.android.model.DomainDns;

import java.util.Map;

public class DomainDnsGetListParser extends ErrorParser {

    private static final String TAG_NAME = "DomainDNSGetListResult";
    private static final String DOMAIN = "Domain";
    private static final String IS_USING_DNS = "IsUsingOurDNS";
    private static final String TAG_NAMESERVER = "Nameserver";

    private DomainDns domainDns = new DomainDns();


    @Override
    public void parseStartTag(String tag, Map<String, String> attributes, String value) {
        super.parseStartTag(tag, attributes, value);

        if(tag.equalsIgnoreCase(TAG_NAME)) {
            if(attributes.get(DOMAIN) != null) {
                domainDns.setDomain(attributes.get(DOMAIN));
            }
            if(attributes.get(IS_USING_DNS) != null) {
                // Inverted: IsUsingOurDNS "true" (any case) gives customDns false, and any other
                // value gives true.
                domainDns.setCustomDns(!booleanAttributeValue(attributes.get(IS_USING_DNS)));
            }
        }
    }

    @Override
    public void parseEndTag(String tag, Map<String, String> attributes, String value) {
        super.parseEndTag(tag, attributes, value);

        if(tag.equalsIgnoreCase(TAG_NAMESERVER)) {
            // Duplicates are kept, and the list follows document order.
            domainDns.getNameservers().add(value);
        }
    }

    public DomainDns getDomainDns() {
        return domainDns;
    }
}
