package com.ixlalor.certeurope.framework.client.pkcs11.token;

/**
 * Parameters required to prepersonalize a token.
 *
 */
public class PKCS11TokenPrepersonalization {

    /**
     * Current SOPIN
     */
    private String sopin;

    /**
     * Security Officer PUK.
     */
    private String signpuk;

    /**
     * Token future label
     */
    private String label;

    /**
     * @return the sopin
     */
    public String getSopin() {
        return sopin;
    }

    /**
     * @param sopin
     *            the sopin to set
     */
    public void setSopin(String sopin) {
        this.sopin = sopin;
    }

    /**
     * @return the signpuk
     */
    public String getSignpuk() {
        return signpuk;
    }

    /**
     * @param signpuk
     *            the signpuk to set
     */
    public void setSignpuk(String signpuk) {
        this.signpuk = signpuk;
    }

    /**
     * @return the label
     */
    public String getLabel() {
        return label;
    }

    /**
     * @param label
     *            the label to set
     */
    public void setLabel(String label) {
        this.label = label;
    }
}
