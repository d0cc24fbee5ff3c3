package com.ixlalor.certeurope.ra.api.common.model;

/**
 * Lists the states that a token request can have.
 */
public enum TokenRequestStatus {
    CREATED, CREATION_PENDING, VALIDATION_PENDING, VALIDATED, GENERATING, GENERATED, CLOSED
}
