package com.ixlalor.certeurope.ra.client.user.model;

import java.util.Date;

/**
 * The access token given to a user on OTP submission, and its expiration date.
 */
public class UserAuthToken {

    private String authToken;
    private Date expirationDate;

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(final String authToken) {
        this.authToken = authToken;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(final Date expirationDate) {
        this.expirationDate = expirationDate;
    }

}
