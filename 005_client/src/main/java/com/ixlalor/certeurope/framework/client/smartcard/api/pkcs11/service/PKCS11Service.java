/*
 * Wraps one PKCS#11 module, handing slot, token, provider and status queries to it, and gives the
 * inherited event service that same module when built. Token lookups walk the module's slot array
 * in order and keep only slots that have a token present and that the module does not mark as
 * ignored. The static factory picks a module subclass by matching a card ATR and turns module
 * setup failures into service errors carrying an Error code.
 */
package com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.service;

import com.google.common.collect.ImmutableList;
import com.ixlalor.certeurope.framework.client.smartcard.api.common.service.TokenService;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.event.PKCS11EventObserver;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.event.PKCS11EventService;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.exception.PKCS11ModuleException;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.exception.PKCS11ServiceException;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.module.CustomDriverPaths;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.module.IPKCS11Module;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.module.PKCS11Module;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.module.PKCS11ModuleIDGo300;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.module.PKCS11ModuleIDGo800;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.IPKCS11Token;

import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PKCS11Service extends
        TokenService<PKCS11EventService, PKCS11EventObserver> {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(PKCS11Service.class);

    /**
     * Failure kinds put into PKCS11ServiceException, each with a fixed numeric code readable
     * through getCode.
     */
    public enum Error {
        // @formatter:off
        UNSUPPORTED_TOKEN(0),
        CANNOT_INIT_PKCS11_MODULE(1);

        private final int code;
        private Error(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
        // @formatter:on
    }

    private final IPKCS11Module pkcs11Module;

    /**
     * The module is stored before the inherited event service is initialised with it, so both work
     * on the same module instance.
     */
    public PKCS11Service(final IPKCS11Module pkcs11Module)
            throws InstantiationException, IllegalAccessException {
        this.pkcs11Module = pkcs11Module;
        eventService.init(pkcs11Module);
    }

    @Override
    protected Class<? extends PKCS11EventService> getEventServiceClass() {
        return PKCS11EventService.class;
    }

    public IPKCS11Token getPKCS11Token(long slotID) throws TokenException {
        return pkcs11Module.getToken(slotID);
    }

    /**
     * Copies the module's slot array into an immutable list, so callers cannot change the returned
     * list.
     */
    public List<Slot> getSlots() throws TokenException {
        return ImmutableList.copyOf(pkcs11Module.getSlots());
    }

    /**
     * Returns the token of the first qualifying slot in the module's slot order, or empty when no
     * slot has a present, non-ignored token.
     */
    public Optional<IPKCS11Token> getFirstToken() throws TokenException {
        final Slot[] slots = pkcs11Module.getSlots();
        for (final Slot slot : slots) {
            if (slot.getSlotInfo().isTokenPresent()
                    && !pkcs11Module.shouldIgnoreSlot(slot.getSlotID())) {
                return Optional.of(pkcs11Module.getToken(slot.getSlotID()));
            }
        }
        return Optional.empty();
    }

    /**
     * Applies the same slot filter as getFirstToken but collects every match into a new mutable
     * list, which is empty when nothing qualifies.
     */
    public List<IPKCS11Token> getTokens() throws TokenException {
        final List<IPKCS11Token> tokenList = new ArrayList<>();
        final Slot[] slots = pkcs11Module.getSlots();
        for (final Slot slot : slots) {
            if (slot.getSlotInfo().isTokenPresent()
                    && !pkcs11Module.shouldIgnoreSlot(slot.getSlotID())) {
                tokenList.add(pkcs11Module.getToken(slot.getSlotID()));
            }
        }
        return tokenList;
    }

    public IAIKPkcs11 getProvider(final long slotId, Optional<String> userPIN)
            throws TokenException {
        return pkcs11Module.getProvider(slotId, userPIN);
    }

    public boolean isModuleInitialized() {
        return pkcs11Module.isInitialized();
    }

    public String getModulePath() {
        return pkcs11Module.getModulePath();
    }

    /**
     * IDGo300 is tested before IDGo800, so an ATR matching both gets an IDGo300 module. A
     * PKCS11ModuleException from a module constructor is logged and replaced by
     * CANNOT_INIT_PKCS11_MODULE, while an unmatched ATR gives UNSUPPORTED_TOKEN.
     */
    public static PKCS11Module getModuleFromATR(final byte[] atr,
            final List<CustomDriverPaths> customDriverPaths) {
        LOGGER.info("Looking for a Module matching the ATR {}",
                convertBytesToString(atr));
        try {
            if (PKCS11ModuleIDGo300.isMatchingATR(atr)) {
                return new PKCS11ModuleIDGo300(customDriverPaths);
            } else if (PKCS11ModuleIDGo800.isMatchingATR(atr)) {
                return new PKCS11ModuleIDGo800(customDriverPaths);
            } else {
                throw new PKCS11ServiceException(Error.UNSUPPORTED_TOKEN);
            }
        } catch (final PKCS11ModuleException e) {
            LOGGER.error(e.getMessage(), e);
            throw new PKCS11ServiceException(
                    Error.CANNOT_INIT_PKCS11_MODULE);
        }
    }

    /**
     * Same lookup with no custom driver paths.
     */
    public static PKCS11Module getModuleFromATR(final byte[] atr) {
        return getModuleFromATR(atr, Collections.<CustomDriverPaths>emptyList());
    }

    /**
     * Formats each byte as a Java literal for the log, so {0x3B, 0x7F} becomes "(byte) 0x3B,
     * (byte) 0x7F".
     */
    private static String convertBytesToString(final byte[] atr) {
        final StringBuilder bytes = new StringBuilder();
        for (final byte b : atr) {
            bytes.append("(byte) 0x").append(String.format("%02X", b))
                    .append(", ");
        }
        // Drops the trailing ", " left after the last byte; an empty array leaves nothing to drop,
        // so the start index is -2 and delete throws StringIndexOutOfBoundsException.
        bytes.delete(bytes.length() - 2, bytes.length());
        return bytes.toString();
    }
}
