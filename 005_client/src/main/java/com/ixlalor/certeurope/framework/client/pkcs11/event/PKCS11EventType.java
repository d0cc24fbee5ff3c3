/*
 * The two kinds of token presence change that a slot can report.
 */
package com.ixlalor.certeurope.framework.client.pkcs11.event;

public enum PKCS11EventType {

    TOKEN_INSERTED, TOKEN_REMOVED
    
}
