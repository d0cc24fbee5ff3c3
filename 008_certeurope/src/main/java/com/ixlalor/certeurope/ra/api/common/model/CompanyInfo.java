package com.ixlalor.certeurope.ra.api.common.model;

/**
 * The company of a token holder, as given in a token request.
 */
public class CompanyInfo {

    private String name;
    private String siren;

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getSiren() {
        return siren;
    }

    public void setSiren(final String siren) {
        this.siren = siren;
    }

}
