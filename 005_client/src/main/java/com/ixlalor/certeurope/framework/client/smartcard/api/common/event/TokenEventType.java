package com.ixlalor.certeurope.framework.client.smartcard.api.common.event;

/**
 * Represents the type of the event
 */
public enum TokenEventType {
    TOKEN_INSERTED,
    TOKEN_REMOVED
}
