/*
 * Mutable bean holding the sopin and signpuk strings, both null until set.
 */
package com.ixlalor.certeurope.ra.client.common.model;

public class AdminSecretInfo {

    private String sopin;
    private String signpuk;

    public String getSignpuk() {
        return signpuk;
    }

    public void setSignpuk(String signpuk) {
        this.signpuk = signpuk;
    }

    public String getSopin() {
        return sopin;
    }

    public void setSopin(String sopin) {
        this.sopin = sopin;
    }

}
