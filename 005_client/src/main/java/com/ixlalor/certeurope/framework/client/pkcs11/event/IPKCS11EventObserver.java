/*
 * Callback contract for token presence changes, receiving the slot identifier when a token is
 * inserted into a slot or removed from it.
 */
package com.ixlalor.certeurope.framework.client.pkcs11.event;

import iaik.pkcs.pkcs11.TokenException;

import java.io.IOException;
import java.security.cert.CertificateException;

public interface IPKCS11EventObserver {

    void handleTokenInserted(long slotId) throws Exception;

    void handleTokenRemoved(long slotId) throws TokenException, IOException, CertificateException;

}
