/*
 * Mutable bean holding two secret strings, sopin and signpuk, with a no-argument constructor and
 * plain getters and setters.
 */
package com.ixlalor.certeurope.ra.api.common.model;

public class AdminSecretInfo {

    private String sopin;
    private String signpuk;

    public AdminSecretInfo() {

    }

    public String getSignpuk() {
        return signpuk;
    }

    public void setSignpuk(final String signpuk) {
        this.signpuk = signpuk;
    }

    public String getSopin() {
        return sopin;
    }

    public void setSopin(final String sopin) {
        this.sopin = sopin;
    }

}
