/*
 * Contract for a wrapper around a native PKCS#11 library: module info, slot listing, blocking
 * event waits, per-slot token objects and JCA providers, a readiness flag and the library path.
 * Each implementation decides which slots to skip through shouldIgnoreSlot.
 */
package com.ixlalor.certeurope.framework.client.pkcs11.module;

import com.ixlalor.certeurope.framework.client.pkcs11.token.PKCS11Token;

import iaik.pkcs.pkcs11.Info;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;

import java.util.Optional;

public interface IPKCS11Module {

    Info getInfo();

    boolean shouldIgnoreSlot(long slotId);

    Slot waitForEvent() throws TokenException;

    Slot[] getSlots() throws TokenException;

    PKCS11Token getToken(long slotId) throws TokenException;

    IAIKPkcs11 getProvider(long slot, Optional<String> userPIN) throws TokenException;

    boolean isInitialized();

    String getModulePath();

}
