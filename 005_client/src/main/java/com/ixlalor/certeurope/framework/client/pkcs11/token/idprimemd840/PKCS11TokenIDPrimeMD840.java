/*
 * Extends the base token's prepersonalization with a step on a separate signature slot. After
 * super.prepersonalize, it finds that slot through the IDGo800 module, changes the sign PUK there,
 * then logs in with the new PUK and sets a random six-digit sign PIN. The signatureToken field is
 * the shared state: changeSignPUK assigns it, and the session helpers and lockSignPIN all act on
 * it. The class also serves as its own PIN policy provider and supplies fixed default PINs.
 */
package com.ixlalor.certeurope.framework.client.pkcs11.token.idprimemd840;

import com.ixlalor.certeurope.framework.client.pkcs11.module.PKCS11ModuleIDGo800;
import com.ixlalor.certeurope.framework.client.pkcs11.token.PKCS11Token;
import com.ixlalor.certeurope.framework.client.pkcs11.token.PKCS11TokenPrepersonalizationParams;
import com.ixlalor.certeurope.framework.client.pkcs11.token.pinpolicy.IPinPolicyProvider;
import com.ixlalor.certeurope.framework.client.pkcs11.token.pinpolicy.PinPolicy;
import com.ixlalor.certeurope.framework.client.pkcs11.utils.PKCS11TextFormat;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PKCS11TokenIDPrimeMD840 extends PKCS11Token implements IPinPolicyProvider {

	private static final Logger LOGGER = LoggerFactory.getLogger(PKCS11TokenIDPrimeMD840.class);

	public static final char[] DEFAULT_SOPIN = {};

	public static final String DEFAULT_SIGNPUK = "000000";

	public static final String DEFAULT_PIN = "0000";
	public static final String DEFAULT_SIGN_PIN = "000000";
	/**
	 * Must be set, through setSignatureToken or an earlier changeSignPUK, before lockUserPIN runs,
	 * because the session helpers dereference it.
	 */
	public Token signatureToken;

	public PKCS11TokenIDPrimeMD840(Token token, PKCS11ModuleIDGo800 module) throws TokenException {
		super(token, module);
	}

	public void setSignatureToken(Token signatureToken) {
		this.signatureToken = signatureToken;
	}

	/**
	 * changeSignPUK casts module to PKCS11ModuleIDGo800, and this setter, like the constructor,
	 * only accepts that type.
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

	/**
	 * @see com.ixlalor.certeurope.framework.client.pkcs11.token.PKCS11Token#prepersonalize(com.ixlalor.certeurope.framework.client.pkcs11.token.PKCS11TokenPrepersonalizationParams)
	 */
	@Override
	public void prepersonalize(PKCS11TokenPrepersonalizationParams prepersoParams) throws TokenException {
		super.prepersonalize(prepersoParams);
		// Change Signature Personalisation
		LOGGER.info("Changing Sign PUK...");
		changeSignPUK(getDefaultUserPin(), prepersoParams.getOldSignpuk(), prepersoParams.getNewSignpuk());
		LOGGER.info("Sign PUK changed successfully");
	}

	private void changeSignPUK(String userPin, String oldSignPUK, String newSignPUK) throws TokenException {
		PKCS11ModuleIDGo800 pkcs11ModuleIDGo800 = (PKCS11ModuleIDGo800) module;
		// The signature slot is matched by the base token's slot ID and serial number.
		Optional<Slot> signatureSlot = pkcs11ModuleIDGo800.searchForSignatureSlot(
				token.getSlot().getSlotID(),
				token.getTokenInfo().getSerialNumber()
		);
		if (!signatureSlot.isPresent()) {
			throw new TokenException("Cannot find the signature slot");
		}
		// The slot is known to be present at this point. Because a lambda cannot throw checked
		// exceptions, any failure below reaches the caller as a RuntimeException rather than a
		// TokenException.
		signatureSlot.ifPresent(
				s -> {
					try {
						this.signatureToken = s.getToken();
						// Closes any open sessions on the signature token so the login below
						// starts from a fresh session.
						signatureToken.closeAllSessions();
						Session signSession = openSignatureSlotSession();
						try {
							// The false argument makes this a user login, and the old PUK is given
							// as the credential. setPIN then replaces it with the new PUK.
							signSession.login(false, oldSignPUK.toCharArray());
							signSession.setPIN(oldSignPUK.toCharArray(), newSignPUK.toCharArray());
							signSession.logout();
						} finally {
							closeSignatureSlotSession();
						}
						// Runs only after the PUK change succeeded and its session was closed, so
						// this second session authenticates with the new PUK.
						_doUnlockSignPUK(newSignPUK);
					} catch (Exception e) {
						LOGGER.error("Error while changing Sign PUK", e);
						throw new RuntimeException("Cannot Change Sign PUK", e);
					}
				}
		);
	}

	private void _doUnlockSignPUK(String signPUK) throws TokenException {
		Session signSession = openSignatureSlotSession();
		try {
			// Do unlock
			signSession.login(false, signPUK.toCharArray());

			// set the PIN otherwise it will be blocked again
			String signPIN = PinPolicy.getRandom(10, 6);
			signSession.initPIN(signPIN.toCharArray());
			signSession.logout();
		} finally {
			closeSignatureSlotSession();
		}
	}

	private Session openSignatureSlotSession() throws TokenException {
		// Opens a serial, read-write session with no application object and no notify callback.
		return signatureToken.openSession(true, true, null, null);
	}

	private void closeSignatureSlotSession() throws TokenException {
		// Closes every session on the signature token, not only the one the caller opened.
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

	/**
	 * @see com.ixlalor.certeurope.framework.client.pkcs11.token.pinpolicy.IPinPolicyProvider#getUserPinPolicy()
	 */
	@Override
	public PinPolicy getUserPinPolicy() {
		return new UserPinPolicyIDPrimeMD840();
	}

	/**
	 * @see com.ixlalor.certeurope.framework.client.pkcs11.token.pinpolicy.IPinPolicyProvider#getSignPinPolicy()
	 */
	@Override
	public PinPolicy getSignPinPolicy() {
		return new SignPinPolicyIDPrimeMD840();
	}

	@Override
	public void lockUserPIN() throws TokenException {
		// If the base lock throws, the sign PIN is left unlocked.
		super.lockUserPIN();
		lockSignPIN();
	}

	private void lockSignPIN() throws TokenException {
		try {
			Session signSession = openSignatureSlotSession();
			try {
				// Each PIN that performLock requests is a fresh six-digit decimal string.
				performLock(signSession, () -> PinPolicy.getRandom(10, 6));
			} finally {
				closeSignatureSlotSession();
			}
		} catch (TokenException e) {
			LOGGER.error("Error while locking SIGNPIN: ", e);
			throw e;
		}
	}
}
