/*
 * Callback contract receiving a PKCS#11 slot id when a token is inserted or removed.
 */
package com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.event;

public interface PKCS11EventObserver {
	public void handlePKCS11TokenInserted(Long slotId);
	
	public void handlePKCS11TokenRemoved(Long slotId);
}
