package com.ixlalor.certeurope.ra.tools.api.dto;

/**
 * Status of a client version.
 */
public enum ClientStatus {
    SUPPORTED, DEPRECATED
}
