/*
 * Reads a domain's DNS settings into a new DomainDns on each call: the domain name, the custom DNS
 * flag, the nameserver strings, and each host record as a Host. The nameserver and host lists are
 * built locally and set on the DomainDns only after their loops finish.
 */
package com.evroria.android.api.json;

import com.evroria.android.model.DomainDns;
import com.evroria.android.model.Host;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DomainDnsParser extends BaseJsonParser {

    private static final String DOMAIN = "domain";
    private static final String CUSTOM_DNS = "custom_dns";
    private static final String NAMESERVERS = "nameservers";
    private static final String HOST_RECORDS = "host_records";

    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String TYPE = "type";
    private static final String VALUE = "value";
    private static final String MX_PREF = "mx_pref";
    private static final String TTL = "ttl";

    /**
     * Null until parseResponse has run.
     */
    private DomainDns domainDns;

    @Override
    public void parseResponse(JSONObject json) {
        super.parseResponse(json);
        domainDns = new DomainDns();

        try {

            if (this.jsonObject.has(DOMAIN)) {
                domainDns.setDomain(this.jsonObject.getString(DOMAIN));
            }

            if (this.jsonObject.has(CUSTOM_DNS)) {
                domainDns.setCustomDns(this.jsonObject.getBoolean(CUSTOM_DNS));
            }

            if (this.jsonObject.has(NAMESERVERS)) {
                List<String> nameserverList = new ArrayList<String>();

                // json and this.jsonObject are the same object here, because super.parseResponse
                // has just stored it.
                JSONArray nameservers = json.getJSONArray(NAMESERVERS);

                for (int i = 0; i < nameservers.length(); i++) {
                    nameserverList.add(nameservers.getString(i));
                }

                domainDns.setNameservers(nameserverList);
            }

            if (this.jsonObject.has(HOST_RECORDS)) {
                List<Host> hosts = new ArrayList<Host>();
                JSONArray hostRecords = json.getJSONArray(HOST_RECORDS);

                for (int i = 0; i < hostRecords.length(); i++) {

                    JSONObject hostRecord = hostRecords.getJSONObject(i);
                    Host newHost = new Host();

                    // Every record becomes a Host even if it has none of these keys, so the host
                    // list keeps the array's order and length.
                    if (hostRecord.has(ID)) {
                        newHost.setId(hostRecord.getString(ID));
                    }
                    if (hostRecord.has(NAME)) {
                        newHost.setName(hostRecord.getString(NAME));
                    }
                    if (hostRecord.has(TYPE)) {
                        newHost.setType(hostRecord.getString(TYPE));
                    }
                    if (hostRecord.has(VALUE)) {
                        newHost.setValue(hostRecord.getString(VALUE));
                    }
                    if (hostRecord.has(MX_PREF)) {
                        // mx_pref is read as an int and stored as text, so 10 becomes "10". getInt
                        // also accepts a numeric string and truncates a fractional number.
                        newHost.setMxpref(hostRecord.getInt(MX_PREF) + "");
                    }
                    if (hostRecord.has(TTL)) {
                        newHost.setTtl(hostRecord.getInt(TTL));
                    }

                    hosts.add(newHost);
                }

                domainDns.setHosts(hosts);
            }


        } catch (JSONException e) {
            // A failure inside a loop discards that whole list, since the list is set only after
            // its loop completes; fields set earlier stay.
            e.printStackTrace();
        }

    }

    public DomainDns getDomainDns() {
        return domainDns;
    }
}
