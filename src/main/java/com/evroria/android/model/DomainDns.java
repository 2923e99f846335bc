/*
 * Holds DNS settings for one domain. Both lists start empty rather than null, and their setters
 * keep the caller's list itself, so later changes made through either the caller's reference or a
 * getter show up here.
 */
package com.evroria.android.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A domain's name servers and host records; customDns is true when it uses its own name servers.
 */
public class DomainDns {
    private String domain;
    private boolean customDns;
    private List<String> nameservers = new ArrayList<>();
    private List<Host> hosts = new ArrayList<>();

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public boolean getCustomDns() {
        return customDns;
    }

    public void setCustomDns(boolean customDns) {
        this.customDns = customDns;
    }

    public List<String> getNameservers() {
        return nameservers;
    }

    public void setNameservers(List<String> nameservers) {
        this.nameservers = nameservers;
    }

    public List<Host> getHosts() {
        return hosts;
    }

    public void setHosts(List<Host> hosts) {
        this.hosts = hosts;
    }
}
