/*
 * Shared base for PKCS#11 module wrappers that hands slot and info queries to an IAIK Module held
 * in pkcs11Module, which a subclass must assign before any call. Subclasses supply the native
 * library path and the slot-skipping rule. The base turns that path into one JCA provider per
 * slot, registers it with Security, caches it for reuse and sets the user PIN on it when one is
 * given.
 */
package com.ixlalor.certeurope.framework.client.pkcs11.module;

import com.google.common.base.Preconditions;
import com.ixlalor.certeurope.framework.client.pkcs11.exception.PKCS11ModuleException;

import iaik.pkcs.pkcs11.Info;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;

import java.security.Security;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PKCS11Module implements IPKCS11Module {

    private final static Logger LOGGER = LoggerFactory.getLogger(PKCS11Module.class);

    protected Module pkcs11Module;

    /**
     * Converts the checked TokenException into an unchecked PKCS11ModuleException with a fixed
     * message code, keeping the cause.
     */
    @Override
    public Info getInfo() {
        Info info = null;
        try {
            info = pkcs11Module.getInfo();
        } catch (final TokenException e) {
            LOGGER.debug("Error while getting info: " + e.getMessage());
            throw new PKCS11ModuleException("ERROR_PKCS11_MODULE_GET_INFO", e);
        }
        return info;
    }

    /**
     * Passing true asks only for slots that currently hold a token, so empty readers are left out.
     */
    @Override
    public Slot[] getSlots() throws TokenException {
        return pkcs11Module.getSlotList(true);
    }

    public void printTokensInfo() throws TokenException {
        final Slot[] slots = getSlots();
        if (slots.length == 0) {
            return;
        }
        for (int i = 0; i < slots.length; i++) {
            printTokenInfo(slots[i].getToken().getTokenInfo());
        }

    }

    /**
     * Returns null both when no slot holding a token has this id and when listing slots fails; in
     * the second case the error is only printed.
     */
    public Slot getSlot(long slotID) {
        try {
            Slot[] slots = pkcs11Module.getSlotList(true);
            for (Slot slot: slots) {
                if (slot.getSlotID() == slotID) {
                    return slot;
                }
            }
        } catch (TokenException e) {
            e.printStackTrace();
        }
        return null;
    }

    public abstract boolean shouldIgnoreSlot(long slotID);

    /**
     * With dontBlock false the call waits until some slot changes state, then returns that slot.
     */
    @Override
    public Slot waitForEvent() throws TokenException {
        return pkcs11Module.waitForSlotEvent(false, null);
    }

    protected void printTokenInfo(final TokenInfo info) {
        LOGGER.debug("Token : " + info.getLabel());
        LOGGER.debug("Vendor : " + info.getManufacturerID());
        LOGGER.debug("Serial Number : " + info.getSerialNumber());
    }

    public abstract String getModulePath();

    /**
     * Cache keyed by slot id, so each slot gets one provider instance that is added to Security
     * only once.
     */
    Map<Long, IAIKPkcs11> providers = new HashMap<>();

    /**
     * Rejects a negative slot and a null Optional; an empty Optional leaves any PIN already set in
     * place. Example: the first call for slot 2 builds a provider from the module path and SLOT_ID
     * 2, registers it and caches it; a later call for slot 2 reuses that provider and only updates
     * the PIN.
     */
    @Override
    public IAIKPkcs11 getProvider(long slot, Optional<String> userPIN) throws TokenException {
        Preconditions.checkArgument(slot >= 0);
        Preconditions.checkArgument(Objects.nonNull(userPIN));
        IAIKPkcs11 provider = providers.get(slot);
        if (Objects.isNull(provider)) {
            Properties properties = new Properties();
            properties.put("PKCS11_NATIVE_MODULE", getModulePath());
            properties.put("SLOT_ID", slot);
            provider = new IAIKPkcs11(properties);
            Security.addProvider(provider);

            providers.put(slot, provider);
        }
        if (userPIN.isPresent()) {
            provider.setUserPIN(userPIN.get().toCharArray());
        }
        return provider;
    }

}
