/*
 * Gathers a domain's contact data: setters fill the id, domain name and registrant nexus fields,
 * while addresses are added by calling add on the list that getAddressList returns, since that
 * list is created once, never replaced and has no setter.
 */
package com.evroria.android.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A domain's contacts: the .us nexus data and one address per role (the address type tells the
 * role).
 */
public class DomainContact {
    private Integer id;
    private String domain;
    private String registrantNexus;
    private String registrantNexusCountry;
    private String registrantPurpose;
    private final List<Address> addressList = new ArrayList<>();

    public void setId(Integer id) {
        this.id = id;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setRegistrantNexus(String registrantNexus) {
        this.registrantNexus = registrantNexus;
    }

    public void setRegistrantNexusCountry(String registrantNexusCountry) {
        this.registrantNexusCountry = registrantNexusCountry;
    }

    public void setRegistrantPurpose(String registrantPurpose) {
        this.registrantPurpose = registrantPurpose;
    }

    public List<Address> getAddressList() {
        return addressList;
    }
}
