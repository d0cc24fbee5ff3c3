/*
 * Contract for a loaded PKCS#11 module. It reports library info and path, lists slots or waits for
 * a slot event, and opens a token or an IAIK provider for a given slot id.
 */
package com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.module;

import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.PKCS11Token;

import iaik.pkcs.pkcs11.Info;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;

import java.util.Optional;

public interface IPKCS11Module
{
	public Info getInfo();

	public boolean shouldIgnoreSlot(long slotId);
	
	public Slot waitForEvent() throws TokenException;
	
	public Slot[] getSlots() throws TokenException;
	
	public PKCS11Token getToken(long slotId) throws TokenException;
	
	/**
	 * An empty Optional means no user PIN is supplied for the provider.
	 */
	public IAIKPkcs11 getProvider(long slotId, Optional<String> userPIN) throws TokenException;
	
	public boolean isInitialized();

	public String getModulePath();
}
