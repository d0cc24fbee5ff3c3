/*
 * Renewal states, each paired with the error message key that getErrorKey returns.
 */
package com.ixlalor.certeurope.trustedkeymanager.common;

public enum RenewalStatus {

    UNELIGIBLE("renew.notEligible"), ONGOING("renew.ongoing"), GENERATED("renew.already");

    private String errorKey;

    private RenewalStatus(String errorKey) {
        this.errorKey = errorKey;
    }

    public String getErrorKey() {
        return errorKey;
    }

}
