/*
 * Extends the base PKCS11Token with a second token that sits in a separate signature slot, found
 * through the module by the main token's slot ID and serial number. Prepersonalization runs the
 * base steps first, then logs in to the signature slot with the old signature PUK, replaces it
 * with the new one, and logs in again with the new PUK to set a random signature PIN. The
 * signatureToken field is the shared state: changeSignPUK assigns it, and the session helpers and
 * lockSignPIN all act on it. Locking the user PIN also locks the signature PIN once that token is
 * known.
 */
package com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.iasecc;

import java.util.Optional;

import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.module.PKCS11ModuleIDGo300;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.module.PKCS11ModuleIDGo800;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.PKCS11Token;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.PKCS11TokenPrepersonalizationParams;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.pinpolicy.IPinPolicyProvider;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.pinpolicy.PinPolicy;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.utils.PKCS11TextFormat;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PKCS11TokenIASECC extends PKCS11Token implements IPinPolicyProvider {
	private static final Logger LOGGER = LoggerFactory.getLogger(PKCS11TokenIASECC.class);

	/**
	 * Empty by default; getDefaultSOPIN turns it into text through PKCS11TextFormat.charToHex.
	 */
	public static final char[] DEFAULT_SOPIN = new char[] {};
	public static final String DEFAULT_SIGNPUK = "000000";
	public static final String DEFAULT_PIN = "0000";
	public static final String DEFAULT_SIGN_PIN = "000000";

	/**
	 * Token of the separate signature slot; it stays null until changeSignPUK or setSignatureToken
	 * assigns it, and lockSignPIN skips the signature PIN while it is null.
	 */
	public Token signatureToken;

	public PKCS11TokenIASECC(Token token, PKCS11ModuleIDGo300 module) throws TokenException {
		super(token, module);
	}

	public void setSignatureToken(Token signatureToken) {
		this.signatureToken = signatureToken;
	}

	/**
	 * The constructor takes a PKCS11ModuleIDGo300, but changeSignPUK casts module to
	 * PKCS11ModuleIDGo800, so this setter is how an IDGo800 module is supplied for that
	 * signature-slot search.
	 */
	public void setModule(PKCS11ModuleIDGo800 module) {
		this.module = module;
	}

	@Override
	public String getDefaultSOPIN() {
		return PKCS11TextFormat.charToHex(DEFAULT_SOPIN);
	}

	@Override
	public String getDefaultSignPUK() {
		return DEFAULT_SIGNPUK;
	}

	@Override
	public void prepersonalize(PKCS11TokenPrepersonalizationParams prepersoParams) throws TokenException {
		// Base prepersonalization runs first, so if it throws, the signature slot is never
		// touched.
		super.prepersonalize(prepersoParams);

		// Changement des PUK de signature
		LOGGER.info("Changing Sign PUK...");
		// Failures inside changeSignPUK reach the caller as a RuntimeException rather than as a
		// TokenException.
		changeSignPUK(getDefaultUserPin(), prepersoParams.getOldSignpuk(), prepersoParams.getNewSignpuk());
		LOGGER.info("Sign PUK changed successfully");
	}

	private void changeSignPUK(String userPin, String oldSignPUK, String newSignPUK) throws TokenException {
		PKCS11ModuleIDGo800 pkcs11ModuleIDGo800 = (PKCS11ModuleIDGo800) module;

		// If no slot matches, the Optional is empty, the lambda below never runs, and the method
		// returns without changing anything.
		Optional<Slot> signatureSlot = pkcs11ModuleIDGo800
				.searchForSignatureSlot(token.getSlot().getSlotID(), token.getTokenInfo().getSerialNumber());
		// Optional.ifPresent takes a Consumer, which cannot throw checked exceptions, so every
		// failure inside is caught and wrapped in a RuntimeException.
		signatureSlot.ifPresent(s -> {
			try {
				signatureToken = s.getToken();

				// Login de l'utilisateur sur le slot de signature
				signatureToken.closeAllSessions();
				// All sessions on the signature token are closed just before this, so the login
				// below starts without any leftover session or login state.
				Session signSession = openSignatureSlotSession();

				// Modification du PUK
				try {
					// The old PUK is presented as the USER credential of the signature slot;
					// setPIN then replaces it with the new PUK within that same logged-in session.
					signSession.login(Session.UserType.USER, oldSignPUK.toCharArray());
					signSession.setPIN(oldSignPUK.toCharArray(), newSignPUK.toCharArray());
					signSession.logout();
				} finally {
					// The finally block closes the signature-slot sessions even when login or
					// setPIN fails, before the outer catch wraps the error.
					closeSignatureSlotSession();
				}

				// Déblocage du PUK
				_doUnlockSignPUK(newSignPUK);

			} catch (Exception e) {
				LOGGER.error("Error while changing Sign PUK", e);
				throw new RuntimeException("Cannot Change Sign PUK", e);
			}
		});

	}

	/**
	 * Logs in with the PUK that was just set, then initPIN gives the signature PIN a fresh value
	 * from PinPolicy.getRandom; that value is neither returned nor stored.
	 */
	private void _doUnlockSignPUK(String signPUK) throws TokenException {
		Session signSession = openSignatureSlotSession();
		try {
			signSession.login(Session.UserType.USER, signPUK.toCharArray());

			String signPIN = PinPolicy.getRandom(10, 6);
			signSession.initPIN(signPIN.toCharArray());
			signSession.logout();
		} finally {
			closeSignatureSlotSession();
		}
	}

	/**
	 * Opens a serial, read-write session with no application object or callback; read-write access
	 * is needed because setPIN and initPIN change the token.
	 */
	private Session openSignatureSlotSession() throws TokenException {
		return signatureToken.openSession(true, true, null, null);
	}

	/**
	 * Closes every session on the signature token, not only the one opened by
	 * openSignatureSlotSession.
	 */
	private void closeSignatureSlotSession() throws TokenException {
		signatureToken.closeAllSessions();
	}

	@Override
	public String getDefaultUserPin() {
		return DEFAULT_PIN;
	}

	@Override
	public String getDefaultUserSignPin() {
		return DEFAULT_SIGN_PIN;
	}

	@Override
	public PinPolicy getUserPinPolicy() {
		return new UserPinPolicyIASECC();
	}

	@Override
	public PinPolicy getSignPinPolicy() {
		return new SignPinPolicyIASECC();
	}

	@Override
	public void lockUserPIN() throws TokenException {
		super.lockUserPIN();
		lockSignPIN();
	}

	/**
	 * When signatureToken is set, performLock from PKCS11Token runs on a new session with a lambda
	 * that yields random PIN strings; a TokenException is logged and rethrown.
	 */
	private void lockSignPIN() throws TokenException {
		if (signatureToken != null) {
			try {
				Session signSession = openSignatureSlotSession();
				performLock(signSession, () -> PinPolicy.getRandom(10, 6));
				closeSignatureSlotSession();
			} catch (TokenException e) {
				LOGGER.error("Error while locking SIGNPIN: ", e);
				throw e;
			}
		}
	}

}
