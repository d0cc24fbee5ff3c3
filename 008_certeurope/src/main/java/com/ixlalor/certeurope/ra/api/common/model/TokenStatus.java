package com.ixlalor.certeurope.ra.api.common.model;

/**
 * Lists the states that a token itself can have.
 */
public enum TokenStatus {
    CREATED, MIGRATED, INITIALIZED, INITIALIZED_FAILED, ISSUANCE_FAILED, ISSUED, ACTIVATED, REVOKED, RECYCLED
}
