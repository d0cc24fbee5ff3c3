package com.ixlalor.certeurope.ra.client.user.model;

/**
 * Renewal status of the certificate of a token (RENEWABLE, RENEW_TO_SIGN, RENEWED, CERT_REVOKED...).
 */
public class RenewableStatus {

    private String status;

    public String getStatus() {
        return status;
    }

    public void setStatus(final String status) {
        this.status = status;
    }

}
