package com.ixlalor.certeurope.ra.client.common.model;

/**
 * Defines all possible token issuance status
 */
public enum TokenStatus {
    CREATED, INITIALIZED, INITIALIZED_FAILED, ISSUANCE_FAILED, ISSUED, ACTIVATED, REVOKED
}
