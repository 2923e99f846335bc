/*
 * Builds a DomainDnsHost from a hosts response. The result element's start tag sets the domain and
 * the DNS flag, and every Host start tag becomes a new Host, built from its attributes and
 * appended to the hosts list. All work happens in parseStartTag, because the values arrive as
 * attributes.
 */
package com.evroria.android.api.xml;

import com.evroria.android.model.DomainDnsHost;
import com.evroria.android.model.Host;

import java.util.Map;

public class DomainGetHostsParser extends ErrorParser {

    private static final String TAG_NAME = "DomainDNSGetHostsResult";
    private static final String DOMAIN = "Domain";
    private static final String IS_USING_OUR_DNS = "IsUsingOurDNS";

    private static final String TAG_HOST = "Host";
    private static final String HOST_ID = "HostId";
    private static final String NAME = "Name";
    private static final String TYPE = "Type";
    private static final String ADDRESS = "Address";
    private static final String MX_PREF = "MXPref";
    private static final String TTL = "TTL";

    private DomainDnsHost domainDnsHost = new DomainDnsHost();


    @Override
    public void parseStartTag(String tag, Map<String, String> attributes, String value) {
        super.parseStartTag(tag, attributes, value);

        if(tag.equalsIgnoreCase(TAG_NAME)) {
            if(attributes.get(DOMAIN) != null) {
                domainDnsHost.setDomain(attributes.get(DOMAIN));
            }
            if(attributes.get(IS_USING_OUR_DNS) != null) {
                // True only for "true" in any case; "false", "1" or other text gives false.
                domainDnsHost.setIsUsingOurDns(booleanAttributeValue(attributes.get(IS_USING_OUR_DNS)));
            }
        }

        // Checked separately from the result tag, so Host elements are picked up wherever they
        // appear.
        if(tag.equalsIgnoreCase(TAG_HOST)) {
            Host host = new Host();
            attributes.get(HOST_ID);
            if(attributes.get(NAME) != null) {
                host.setName(attributes.get(NAME));
            }
            if(attributes.get(TYPE) != null) {
                host.setType(attributes.get(TYPE));
            }
            attributes.get(ADDRESS);
            if(attributes.get(MX_PREF) != null) {
                host.setMxpref(attributes.get(MX_PREF));
            }
            if(attributes.get(TTL) != null) {
                // TTL must be an integer string, for example "1800" becomes 1800; other text makes
                // Integer.valueOf throw.
                host.setTtl(Integer.valueOf(attributes.get(TTL)));
            }
            // Added even when no attributes are set, so there is one Host per Host element.
            domainDnsHost.getHosts().add(host);
        }
    }

    @Override
    public void parseEndTag(String tag, Map<String, String> attributes, String value) {
        super.parseEndTag(tag, attributes, value);
    }

    public DomainDnsHost getDomainDnsHost() {
        return this.domainDnsHost;
    }
}
