/*
 * Bridges PC/SC reader events and PKCS#11 token events for the client, and forwards token
 * insertions, removals and errors to a single delegate. The PC/SC service is created once at
 * startup. When a lone reader reports a token, that card's ATR picks a PKCS#11 module, and a fresh
 * PKCS#11 service is built and observed. That service is dropped again once no reader holds a
 * token. Callers set the delegate and then call start; while no PKCS#11 service exists, the token
 * accessors return empty results.
 */
package com.ixlalor.certeurope.framework.client.smartcard.service;

import com.ixlalor.certeurope.framework.client.smartcard.api.pcsc.event.PCSCEventObserver;
import com.ixlalor.certeurope.framework.client.smartcard.api.pcsc.module.PCSCReader;
import com.ixlalor.certeurope.framework.client.smartcard.api.pcsc.service.PCSCService;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.event.PKCS11EventObserver;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.exception.PKCS11ServiceException;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.module.PKCS11Module;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.module.TokenSupportType;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.service.PKCS11Service;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.IPKCS11Token;

import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.PostConstruct;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SmartCardService implements PCSCEventObserver, PKCS11EventObserver {

	private static final Logger LOGGER = LoggerFactory.getLogger(SmartCardService.class);

	/**
	 * Receives token events and errors without a null check, so it must be set before start, which
	 * can already report a present token.
	 */
	private SmartCardServiceDelegate delegate;

	private PCSCService pcscService;

	/**
	 * Null until a lone inserted token has been matched to a module, and reset to null after the
	 * last token is removed; every accessor below checks it first.
	 */
	private PKCS11Service pkcs11Service;

	/**
	 * Init the services that we will be using
	 */
	@PostConstruct
	public void init() {
		try {
			pcscService = new PCSCService();
		} catch (InstantiationException | IllegalAccessException e) {
			LOGGER.debug(e.getMessage());
			// Wrapping the checked failure makes container startup fail rather than leaving
			// pcscService null.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Set the delegate that will be notified when events occur.
	 *
	 * @param delegate
	 */
	public void setDelegate(SmartCardServiceDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Start the event service to receive events from readers and then smartcards
	 */
	public void start() {
		pcscService.addObserver(this);
		pcscService.startEventService();

		// A token already present at start is handled here directly rather than waiting for an
		// event.
		List<PCSCReader> readers = this.pcscService.getReaders(true);

		// If exactly one reader holds a token
		if (readers.size() == 1) {
			handlePCSCTokenInserted(readers.get(0).getName());
		}

	}

	private void initPKCS11Services(byte[] atr) {

		try {
			PKCS11Module pkcs11Module = PKCS11Service.getModuleFromATR(atr);

			pkcs11Service = new PKCS11Service(pkcs11Module);
			pkcs11Service.addObserver(this);
			pkcs11Service.startEventService();

			// With a single instance, the first token is looked up and reported right away, so a
			// card already present reaches the delegate without waiting for a PKCS#11 event.
			if(pkcs11Module.getInstancesNbr() == 1) {
				Optional<IPKCS11Token> pkcs11Token = null;
				try {
					pkcs11Token = getFirstToken();

					if (pkcs11Token.isPresent()) {
						handlePKCS11TokenInserted(pkcs11Token.get().getSlotId());
					}
				} catch (TokenException e) {
					LOGGER.error("Can't find inserted token: " + e.getMessage());
				}
			}
		} catch (InstantiationException | IllegalAccessException e) {
			LOGGER.error("Can't init PKCS#11 service: " + e.getMessage());
		} catch (PKCS11ServiceException e) {
			LOGGER.error("PKCS#11 service failed: " + e.getMessage());

			// Only these two codes reach the delegate; any other PKCS#11 service error is only
			// logged.
			if(e.getCode() == PKCS11Service.Error.UNSUPPORTED_TOKEN.getCode()) {
				delegate.handleTokenError(SmartCardServiceError.UNSUPPORTED_TOKEN);
			}

			if(e.getCode() == PKCS11Service.Error.CANNOT_INIT_PKCS11_MODULE.getCode()) {
				delegate.handleTokenError(SmartCardServiceError.PKCS11_INIT_FAILED);
			}
		}

	}

	@Override
	public void handlePCSCTokenInserted(String readerId) {
		LOGGER.debug(">>> PCSC token inserted: " + readerId);

		// If there is one token
		if (pcscService.getReadersNumber(true) == 1) {
			// When two or more readers hold tokens, no PKCS#11 service is built; an unknown reader
			// id yields null and is ignored.
			PCSCReader reader = pcscService.getReader(readerId);

			if(!Objects.isNull(reader)) {
				LOGGER.info(">>> PCSC token atr: {}", Hex.encodeHexString(reader.getTokenAtr()));

				initPKCS11Services(reader.getTokenAtr());
			}
		}
	}

	@Override
	public void handlePCSCTokenRemoved(String readerId) {
		LOGGER.debug(">>> PCSC token removed: " + readerId);
	}

	@Override
	public void handlePKCS11TokenInserted(Long slotId) {
		LOGGER.debug(">>> PKCS11 token inserted: " + slotId);

		delegate.handleTokenInserted(slotId);
	}

	@Override
	public void handlePKCS11TokenRemoved(Long slotId) {
		LOGGER.debug(">>> PKCS11 token removed: " + slotId);

		// The delegate is told first. The PKCS#11 service is stopped and dropped only when no
		// reader still holds a token, so the next insertion builds a new one from that card's ATR.
		delegate.handleTokenRemoved(slotId);

		if (pcscService.getReadersNumber(true) == 0) {
			if (!Objects.isNull(pkcs11Service)) {
				pkcs11Service.stopEventService();
				pkcs11Service = null;
			}
		}
	}

	public TokenSupportType getTokenSupportTypeFromReader(String readerId) {
		LOGGER.debug("Get TokenSupportType for {}", readerId);
		PCSCReader reader = pcscService.getReader(readerId);

		// Stays null when the reader id is unknown, so callers must handle a null result.
		TokenSupportType tokenSupportType = null;

		if(!Objects.isNull(reader)) {
			LOGGER.debug("Reader: {}", reader);

			tokenSupportType = TokenSupportType.getTokenSupportType(reader.getTokenAtr());
		}

		LOGGER.debug("TokenSupportType for {} is {}", readerId, tokenSupportType);

		return tokenSupportType;
	}

	/**
	 * From here down, each accessor returns an empty list, an empty Optional, null or false while
	 * no PKCS#11 service exists, instead of throwing.
	 */
	public List<IPKCS11Token> getTokens() throws TokenException {
		if (!Objects.isNull(pkcs11Service))
			return pkcs11Service.getTokens();

		return new ArrayList<IPKCS11Token>();
	}

	public IPKCS11Token getPKCS11Token(long slotId) throws TokenException {
		if (!Objects.isNull(pkcs11Service))
			return pkcs11Service.getPKCS11Token(slotId);

		return null;
	}

	public Optional<IPKCS11Token> getFirstToken() throws TokenException {
		if (!Objects.isNull(pkcs11Service))
			return pkcs11Service.getFirstToken();

		return Optional.empty();
	}

	public List<Slot> getSlots() throws TokenException {
		if (!Objects.isNull(pkcs11Service))
			return pkcs11Service.getSlots();

		return new ArrayList<Slot>();
	}

	public IAIKPkcs11 getProvider(long slotId, Optional<String> userPIN) throws TokenException {
		if (!Objects.isNull(pkcs11Service))
			return pkcs11Service.getProvider(slotId, userPIN);

		return null;
	}

	public boolean isModuleInitialized() {
		if (!Objects.isNull(pkcs11Service))
			return pkcs11Service.isModuleInitialized();

		return false;
	}

	public String getModulePath() {
		if (!Objects.isNull(pkcs11Service))
			return pkcs11Service.getModulePath();

		return null;
	}

	public List<PCSCReader> getPCSCReaders(boolean onlyWithTokenPresent) {
		return pcscService.getReaders(onlyWithTokenPresent);
	}

	public void addPKCS11Observer(PKCS11EventObserver observer) {
		// Observers attach to the current PKCS#11 service only. The call does nothing while none
		// exists, and a service built on a later insertion does not receive observers added here.
		if (!Objects.isNull(pkcs11Service))
			pkcs11Service.addObserver(observer);
	}

	public void removePKCS11Observer(PKCS11EventObserver observer) {
		if (!Objects.isNull(pkcs11Service))
			pkcs11Service.removeObserver(observer);
	}

	public void addPCSCObserver(PCSCEventObserver observer) {
		// PC/SC observers persist, since pcscService is created once in init.
		pcscService.addObserver(observer);
	}

	public void removePCSCObserver(PCSCEventObserver observer) {
		pcscService.removeObserver(observer);
	}

}
