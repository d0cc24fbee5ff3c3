package com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token;

import com.google.common.base.Preconditions;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.module.PKCS11Module;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.strategy.KeyPairGenerationStrategy;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.template.ECTemplateGenerator;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.template.KeyRole;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.template.RSATemplateGenerator;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.template.StandardECTemplateGenerator;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.template.StandardRSATemplateGenerator;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.template.TemplateGenerator;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.utils.PKCS11Message;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.utils.PKCS11TextFormat;
import com.ixlalor.certeurope.framework.crypto.utils.KeyAlgorithm;

import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.Util;
import iaik.pkcs.pkcs11.objects.BooleanAttribute;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.CharArrayAttribute;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.KeyPair;
import iaik.pkcs.pkcs11.objects.LongAttribute;
import iaik.pkcs.pkcs11.objects.Object;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base implementation of a PKCS#11 token. Provide various utility functions. Several method of this class use a
 * {@link Function} to perform an action while a {@link Session} is opened and logged in. Login and logout are handled
 * around the action.
 * <p>
 * Checked exceptions raised inside such actions (e.g. {@link TokenException}) are wrapped in a {@link RuntimeException}.
 */
public abstract class PKCS11Token implements IPKCS11Token {
	private static final Logger LOGGER = LoggerFactory.getLogger(PKCS11Token.class);

	protected Token token;

	protected Session session;

	protected PKCS11Module module;

	/**
	 * Not final, so subclasses can change it. It must be at least the token's retry limit for
	 * performLock to reach a locked PIN.
	 */
	protected static int MAX_LOCK_ATTEMPT = 32;

	private enum TOKEN_STATUS {
		PERSONALIZED, ACTIVATED
	};

	private static final String TOKEN_STATUS_LABEL = "oostatus";
	private static final String TOKEN_ID_LABEL = "ooid";
	private static final String TOKEN_APPLICATION = "oocms";
	private static int MAX_LABEL_SIZE = 32;

	public PKCS11Token(Token token, PKCS11Module module) throws TokenException {
		LOGGER.debug("Initialize PKCS11Token");
		LOGGER.debug(token.getTokenInfo().toString());
		this.token = token;
		this.module = module;
		// init calls the overridable template generator getters during construction. Overrides run
		// before subclass fields are initialised, so they must not depend on them.
		init();
	}

	private Map<Class<? extends TemplateGenerator>, TemplateGenerator> templateGenerators = new HashMap<>();

	private Map<Class<? extends TemplateGenerator>, TemplateGenerator> getTemplateGenerators() {
		return this.templateGenerators;
	}

	private void init() {
		this.templateGenerators.put(RSATemplateGenerator.class, getRSATemplateGenerator());
		this.templateGenerators.put(ECTemplateGenerator.class, getECTemplateGenerator());
	}

	@Override
	public void unload() throws TokenException {
		closeSession();
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.IPKCS11Token#changeUserPin(java.lang.String,
	 * java.lang.String)
	 */
	@Override
	public void changeUserPin(String oldPin, String newPin) throws TokenException {
		checkSessionOpened();
		session.setPIN(oldPin.toCharArray(), newPin.toCharArray());
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.IPKCS11Token#unlockUserPin(java.lang.String,
	 * java.lang.String)
	 */
	@Override
	public void unlockUserPin(String unlockCode, String newPin) throws TokenException {
		prepareNonUTF8Environment();
		try {
			_doUnlock(unlockCode, newPin);
		} finally {
			closeNonUTF8Session();
		}
	}

	/**
	 * 
	 * @param unlockCode
	 * @param newPin
	 * @throws TokenException
	 */
	private void _doUnlock(String unlockCode, String newPin) throws TokenException {
		checkSessionOpened();
		// Only valid after prepareNonUTF8Environment. The unlock code is hex and is turned into
		// raw characters, which only a non-UTF-8 session passes through unchanged. login(false,
		// ...) logs in as security officer.
		Preconditions.checkState(!session.isSetUtf8Encoding(), "This is not a non-utf-8 session!");
		session.login(false, PKCS11TextFormat.hexToChar(unlockCode));
		session.initPIN(newPin.toCharArray());
		closeSession();
	}

	/**
	 * @throws TokenException
	 */
	private void prepareNonUTF8Environment() throws TokenException {
		Preconditions.checkState(Objects.nonNull(token));
		// The slot's encoding can only change while no session is open, so this closes our session
		// and every other session on the token first. The Token is then fetched again so that
		// later sessions use the new encoding. closeNonUTF8Session reverses this and must always
		// run in a finally block.
		closeSession();
		token.closeAllSessions();
		Slot slot = token.getSlot();
		slot.setUtf8Encoding(false);
		token = slot.getToken();
	}

	/**
	 * @throws TokenException
	 */
	private void closeNonUTF8Session() throws TokenException {
		closeSession();
		token.closeAllSessions();
		Slot slot = token.getSlot();
		slot.setUtf8Encoding(true);
		token = slot.getToken();
	}

	/*
	 * (non-Javadoc)
	 * @see com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.IPKCS11Token#getSlotId()
	 */
	@Override
	public long getSlotId() {
		return token.getSlot().getSlotID();
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.IPKCS11Token#getDefaultSOPIN()
	 */
	@Override
	public abstract String getDefaultSOPIN();

	/*
	 * (non-Javadoc)
	 * @see com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.IPKCS11Token#
	 * prepersonalize(com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.
	 * PKCS11TokenPrepersonalizationParams)
	 */@Override
	public void prepersonalize(PKCS11TokenPrepersonalizationParams prepersoParams) throws TokenException {
		/* switch to a non-UTF-8 session during this operation */
		prepareNonUTF8Environment();
		try {
			/* init card with the old sopin */
			token.initToken(PKCS11TextFormat.hexToChar(prepersoParams.getOldSopin()), prepersoParams.getLabel());
			changeSOPIN(prepersoParams.getOldSopin(), prepersoParams.getNewSopin());
			/* set the default user pin using the new sopin */
			_doUnlock(prepersoParams.getNewSopin(), getDefaultUserPin());
		} finally {
			closeNonUTF8Session();
		}
	}

	/**
	 * Change the SOPIN. Must be called within a non-UTF-8 session.
	 * 
	 * @param oldSopin
	 * @param newSopin
	 * @throws TokenException
	 */
	private void changeSOPIN(String oldSopin, String newSopin) throws TokenException {
		/* change pin for security officer */
		LOGGER.info("Changing SOPIN...");
		checkSessionOpened();
		Preconditions.checkState(!session.isSetUtf8Encoding(), "This is not a non-utf-8 session!");
		session.login(false, PKCS11TextFormat.hexToChar(oldSopin));
		LOGGER.info("Logged as security officer");
		session.setPIN(PKCS11TextFormat.hexToChar(oldSopin), PKCS11TextFormat.hexToChar(newSopin));
		// Closing here ends the SO login, so the next step can open a new session and log in again
		// with the new SOPIN.
		closeSession();
		LOGGER.info("SOPIN Changed successfully");
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.IPKCS11Token#getDefaultUserPin()
	 */
	@Override
	public abstract String getDefaultUserPin();

	/**
	 * Open a session with the token. This method should never be called directly.
	 * 
	 * @throws TokenException
	 */
	private void openSession() throws TokenException {
		// The arguments request a serial, read-write session, which the object creation and PIN
		// changes in this class require.
		session = token.openSession(true, true, null, null);
	}

	/**
	 * Check if there is a session opened, if not open a new one.
	 * 
	 * @throws TokenException
	 * @see {@link #openSession()}
	 */
	protected void checkSessionOpened() throws TokenException {
		// The session is opened lazily and shared by all methods. closeSession sets it back to
		// null so the next call opens a new one.
		if (session == null) {
			openSession();
		}
	}

	/**
	 * Close the currently opened session
	 * 
	 * @throws TokenException
	 * @see {@link #openSession()}
	 */
	protected void closeSession() throws TokenException {
		if (session != null) {
			session.closeSession();
			session = null;
		}
	}

	@Override
	public KeyPair generateKeyPair(KeyAlgorithm keyAlgorithm, KeyRole role) throws TokenException {
		KeyPairGenerationStrategy strategy = KeyPairGenerationStrategy.getStrategy(keyAlgorithm, role,
				getTemplateGenerators());
		checkSessionOpened();
		session.login(true, getDefaultUserPin().toCharArray());
		KeyPair keyPair = null;
		try {
			/* a random UUID is used as identifier of both keys */
			byte[] bytes = UUID.randomUUID().toString().getBytes();
			keyPair = session.generateKeyPair(strategy.getMechanism(), strategy.getPublicKeyTemplate(bytes),
					strategy.getPrivateKeyTemplate(bytes));
		} catch (TokenException e) {
			throw e;
		} finally {
			// Logout in finally leaves the shared session logged out even when key generation
			// fails.
			session.logout();
		}
		return keyPair;
	}

	@Override
	public RSATemplateGenerator getRSATemplateGenerator() {
		return new StandardRSATemplateGenerator();
	}

	@Override
	public ECTemplateGenerator getECTemplateGenerator() {
		return new StandardECTemplateGenerator();
	}

	@Override
	public List<X509Certificate> listCertificates() throws TokenException, CertificateException {
		checkSessionOpened();
		// A new X509PublicKeyCertificate template matches the token's X.509 certificate objects.
		X509PublicKeyCertificate template = new X509PublicKeyCertificate();
		session.findObjectsInit(template);
		List<X509Certificate> certs = new ArrayList<>();
		CertificateFactory x509CertificateFactory = null;
		// findObjects(1) returns one object at a time, and an empty array ends the search. The
		// factory is created only if a certificate is found, so an empty token gives an empty
		// list.
		for (Object[] objects = session.findObjects(1); objects.length > 0; objects = session.findObjects(1)) {
			Object object = objects[0];
			if (!(object instanceof X509PublicKeyCertificate)) {
				throw new TokenException("Object is not a X509PublicKeyCertificate");
			}
			X509PublicKeyCertificate cert = (X509PublicKeyCertificate) object;
			if (x509CertificateFactory == null) {
				x509CertificateFactory = CertificateFactory.getInstance("X.509");
			}
			X509Certificate x509 = (X509Certificate) x509CertificateFactory.generateCertificate(
					new ByteArrayInputStream(cert.getValue().getByteArrayValue()));
			certs.add(x509);
			cert.getValue().getByteArrayValue();
		}
		session.findObjectsFinal();
		return certs;
	}

	@Override
	public TokenInfo getTokenInfo() throws TokenException {
		Preconditions.checkState(Objects.nonNull(token));
		return token.getTokenInfo();
	}

	@Override
	public byte[] findPublicKeyId(X509Certificate certificate, String userPin) throws TokenException {

		RSAPrivateKey template = new RSAPrivateKey();
		// Only RSA certificates work here. Any other key type makes this cast throw
		// ClassCastException.
		RSAPublicKey publicKey = (RSAPublicKey) certificate.getPublicKey();
		// CKA_MODULUS holds the unsigned value. A 2048-bit modulus takes 256 bytes here, while
		// BigInteger.toByteArray may give 257 with a leading sign byte.
		byte[] modulus = Util.unsignedBigIntergerToByteArray(publicKey.getModulus());
		template.getModulus().setByteArrayValue(modulus);
		// Private keys are only visible after user login, hence the PIN. Only the first match is
		// used, and null is returned when nothing matches.
		List<Object> objects = findObject(template, Optional.of(userPin));
		if (Objects.nonNull(objects) && objects.size() > 0) {
			Key key = (Key) objects.get(0);
			byte[] keyId = key.getId().getByteArrayValue();
			LOGGER.debug("Found matching key on the smartcard: " + key);
			return keyId;
		} else {
			return null;
		}
	}

	@Override
	public void insertCertificate(X509Certificate certificate, byte[] keyId) throws IOException,
			CertificateEncodingException, TokenException {
		Preconditions.checkArgument(certificate != null, "Certificate must not be null");
		Preconditions.checkArgument(keyId != null, "Private key id must not be null");
		X509PublicKeyCertificate x509PublicKeyCertificate = new X509PublicKeyCertificate();
		// The casts need getSubjectDN and getIssuerDN to return IAIK Name objects, so the
		// certificate must come from an IAIK provider. Any other implementation throws
		// ClassCastException.
		Name subject = (Name) certificate.getSubjectDN();
		Name issuer = (Name) certificate.getIssuerDN();
		String label = getCertificateUniqueLabel(certificate, 1);
		INTEGER asn1Integer = new INTEGER(certificate.getSerialNumber());
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// CKA_SERIAL_NUMBER holds the DER-encoded INTEGER, not raw bytes. Serial number 1 is
		// stored as 02 01 01.
		DerCoder.encodeTo(asn1Integer, buffer);
		// A public token object is found by the label search in getCertificateUniqueLabel, which
		// runs without a PIN.
		x509PublicKeyCertificate.getToken().setBooleanValue(Boolean.TRUE);
		x509PublicKeyCertificate.getPrivate().setBooleanValue(Boolean.FALSE);
		x509PublicKeyCertificate.getLabel().setCharArrayValue(label.toCharArray());
		x509PublicKeyCertificate.getSerialNumber().setByteArrayValue(buffer.toByteArray());
		// Sharing CKA_ID with the key pair, as set in generateKeyPair, ties the certificate to its
		// private key.
		x509PublicKeyCertificate.getId().setByteArrayValue(keyId);
		x509PublicKeyCertificate.getSubject().setByteArrayValue(subject.getEncoded());
		x509PublicKeyCertificate.getIssuer().setByteArrayValue(issuer.getEncoded());
		x509PublicKeyCertificate.getValue().setByteArrayValue(certificate.getEncoded());
		// No checkSessionOpened here. The session already exists because getCertificateUniqueLabel
		// searched through findObject, which opens it.
		session.login(true, getDefaultUserPin().toCharArray());
		try {
			session.createObject(x509PublicKeyCertificate);
		} catch (Exception e) {
			LOGGER.error("Error while creating new object", e);
			throw e;
		} finally {
			session.logout();
		}
	}

	private static final String LABEL_NAME_TEMPLATE = "{0}-{1}";
	private static final String LABEL_NUMBER_TEMPLATE = " #{0}";
	private static final String LABEL_TEMPLATE = "{0}{1}";

	/**
	 * Compute the label from subject a certificate
	 * 
	 * @param subject X.500 subject
	 * @param issuer X.500 issuer
	 * @param number Number appended to the label to make it unique
	 * @return label
	 */
	private String getCertificateLabel(Name subject, Name issuer, int number) {
		String subjectCommonName = subject.getRDN(ObjectID.commonName);
		String issuerCommonName = issuer.getRDN(ObjectID.commonName);
		// Example: subject CN "Signer" and issuer CN "Root CA" with number 1 give "Signer-Root CA
		// #1" (17 chars). MessageFormat formats the number for the locale, so 1000 may become "
		// #1,000".
		String labelName = MessageFormat.format(LABEL_NAME_TEMPLATE, subjectCommonName, issuerCommonName);
		String labelNumber = MessageFormat.format(LABEL_NUMBER_TEMPLATE, number);
		/* Check that we don't overflow the maximum label length */
		if (labelName.length() + labelNumber.length() > MAX_LABEL_SIZE) {
			// Only the name part is cut. With " #1" (3 chars), a 40-char name is cut to 29, giving
			// exactly 32 characters.
			labelName = labelName.substring(0, MAX_LABEL_SIZE - labelNumber.length());
		}
		return MessageFormat.format(LABEL_TEMPLATE, labelName, labelNumber);
	}

	/**
	 * Compute a unique label for X509 certificate.
	 * <p>
	 * The format of the label is {subject_common_name}-{issuer_common_name} #{certificate_number}, the name part being
	 * truncated so that the label is not larger than {@link #MAX_LABEL_SIZE}. The number is increased until no
	 * certificate with the same label exists on the token.
	 * 
	 * @param x509Certificate
	 * @param number
	 * @return
	 * @throws TokenException
	 */
	private String getCertificateUniqueLabel(X509Certificate x509Certificate, int number) throws TokenException {
		X509PublicKeyCertificate x509PublicKeyCertificate = new X509PublicKeyCertificate();
		x509PublicKeyCertificate.getToken().setBooleanValue(Boolean.TRUE);
		x509PublicKeyCertificate.getPrivate().setBooleanValue(Boolean.FALSE);
		String label = getCertificateLabel((Name) x509Certificate.getSubjectDN(),
				(Name) x509Certificate.getIssuerDN(), number);
		x509PublicKeyCertificate.getLabel().setCharArrayValue(label.toCharArray());
		List<Object> existingObjects = findObject(x509PublicKeyCertificate, Optional.empty());

		// Each recursion step runs one token search. Depth grows with the number of certificates
		// that already use the same name part.
		return (existingObjects.size() > 0) ? getCertificateUniqueLabel(x509Certificate, number + 1) : label;
	}

	@Override
	public List<Object> findObject(final Object template, Optional<String> pin) throws TokenException {
		Function<Session, List<Object>> searchCall = s -> {
			try {
				List<Object> objects = new ArrayList<>();
				s.findObjectsInit(template);
				Object[] matchingKeys;
				while ((matchingKeys = s.findObjects(1)).length > 0) {
					objects.add(matchingKeys[0]);
				}
				// In both branches below, s is the same object as the session field, so this ends
				// the search that s started.
				session.findObjectsFinal();
				return objects;
			} catch (Exception e) {
				LOGGER.error("Error while finding object");
				// Checked exceptions cannot leave a Function, so they are wrapped. Callers see a
				// RuntimeException, not a TokenException.
				throw new RuntimeException(e);
			}
		};

		if (pin.isPresent()) {
			return executeLoggedAction(searchCall, true, pin.get());

		} else {
			checkSessionOpened();
			return searchCall.apply(session);
		}
	}

	@Override
	public <T> T executeLoggedAction(final Function<Session, T> action, boolean loginType, String pin)
			throws TokenException {
		checkSessionOpened();
		// login(true, ...) is a user login and false is security officer. Logout in finally runs
		// even when the action throws.
		session.login(loginType, pin.toCharArray());
		try {
			return action.apply(session);
		} catch (Exception e) {
			LOGGER.error("Error while executing logged action", e);
			throw e;
		} finally {
			session.logout();
		}
	}

	/**
	 * Attempt to log in as specified user. Throws an exception if login is not successful.
	 * 
	 * @param userType
	 * @param pin
	 * @throws TokenException
	 */
	@Override
	public void attemptLogin(boolean userType, String pin) throws TokenException {
		checkSessionOpened();
		session.login(userType, pin.toCharArray());
		session.logout();
	}

	@Override
	public boolean isUserPINLocked() {
		try {
			return token.getTokenInfo().isUserPinLocked();
		} catch (TokenException e) {
			LOGGER.error("Error while getting smartcard info");
			// Any failure to read token info is reported as locked.
			return true;
		}
	}

	@Override
	public void logout() throws TokenException {
		checkSessionOpened();
		session.logout();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.IPKCS11Token#setPersonalized(java.lang.String)
	 */
	@Override
	public void setPersonalized(String pin) throws TokenException {
		GenericTemplate template = getTokenStatusObjectTemplate(Optional.of(TOKEN_STATUS.PERSONALIZED));
		createObject(pin, template);
	}

	public static class UnknownTokenException extends Exception {
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.IPKCS11Token#isActivated()
	 */
	@Override
	public boolean isActivated() throws TokenException, UnknownTokenException {
		checkSessionOpened();
		GenericTemplate template = getTokenStatusObjectSearchTemplate();
		List<Object> objects = findObject(template, Optional.empty());
		// A token without a status object was never marked by setPersonalized, so it is reported
		// as unknown, not as inactive.
		if (objects.size() == 0) {
			throw new UnknownTokenException();
		}
		template = getTokenStatusObjectTemplate(Optional.of(TOKEN_STATUS.ACTIVATED));
		List<Object> activatedObjects = findObject(template, Optional.empty());
		closeSession();
		return activatedObjects.size() > 0;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.IPKCS11Token#setAsActivated(java.lang.String)
	 */
	@Override
	public void setAsActivated(String pin) throws TokenException {
		GenericTemplate template = getTokenStatusObjectTemplate(Optional.of(TOKEN_STATUS.PERSONALIZED));
		List<Object> objects = findObject(template, Optional.empty());
		// Requires an object with PERSONALIZED status. If there is none, get(0) throws
		// IndexOutOfBoundsException.
		Object status = objects.get(0);
		GenericTemplate updateTemplate = new GenericTemplate();
		// CKA_VALUE
		ByteArrayAttribute valueAttribute = new ByteArrayAttribute(17L);
		// Overwrites the value in place, so the object's label and application are unchanged and
		// getTokenStatusObjectTemplate still finds it.
		valueAttribute.setByteArrayValue(TOKEN_STATUS.ACTIVATED.toString().getBytes());
		updateTemplate.addAttribute(valueAttribute);
		executeLoggedAction(s -> {
			try {
				s.setAttributeValues(status, updateTemplate);
				return null;
			} catch (TokenException e) {
				LOGGER.error(e.toString());
				throw new RuntimeException(e);
			}
		}, true, pin);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.IPKCS11Token#setIdentity(java.lang.String,
	 *      java.lang.String)
	 */
	@Override
	public void setIdentity(String pin, String id) throws TokenException {
		GenericTemplate template = getTokenIdObjectTemplate(Optional.of(id));
		createObject(pin, template);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @param pin
	 *            The user PIN
	 * @param template
	 *            The template used to create the object
	 */
	@Override
	public void createObject(String pin, GenericTemplate template) throws TokenException {
		checkSessionOpened();
		executeLoggedAction(s -> {
			try {
				return session.createObject(template);
			} catch (TokenException e) {
				LOGGER.error(e.toString());
				throw new RuntimeException(e);
			}
		}, true, pin);
		closeSession();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.IPKCS11Token#destroyOOObjects(java.lang.String)
	 */
	@Override
	public void destroyOOObjects(String pin) throws TokenException {
		GenericTemplate idTemplate = getTokenIdObjectSearchTemplate();
		// Each search logs in and out on its own. All matches are collected first and then
		// destroyed under one login.
		List<Object> objs = findObject(idTemplate, Optional.of(pin));
		GenericTemplate statusTemplate = getTokenStatusObjectSearchTemplate();
		objs.addAll(findObject(statusTemplate, Optional.of(pin)));
		executeLoggedAction(s -> {
			objs.stream().forEach(o -> {
				try {
					s.destroyObject(o);
				} catch (TokenException e) {
					LOGGER.error("Error while deleting identity", e);
					throw new RuntimeException(e);
				}
			});
			return null;
		}, true, pin);
		closeSession();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.IPKCS11Token#getIdentity()
	 */
	@Override
	public Optional<String> getIdentity() throws TokenException, UnknownTokenException {
		GenericTemplate template = getTokenIdObjectSearchTemplate();
		checkSessionOpened();
		List<Object> objects = findObject(template, Optional.empty());
		closeSession();
		if (objects.size() == 0) {
			return Optional.empty();
		} else {
			Object identityObject = objects.get(0);
			// CKA_VALUE
			ByteArrayAttribute attribute = (ByteArrayAttribute) identityObject.getAttribute(17L);
			String identity = null;
			try {
				// UTF-8 is always supported by Java, so the catch branch is not reached.
				identity = new String(attribute.getByteArrayValue(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				LOGGER.error(e.toString());
			}
			return Optional.ofNullable(identity);
		}
	}

	/**
	 * @return a template allowing to fetch the token status object
	 */
	private GenericTemplate getTokenStatusObjectSearchTemplate() {
		return getTokenObjectTemplate(TOKEN_STATUS_LABEL);
	}

	/**
	 * @return a template allowing to fetch the token ID object
	 */
	private GenericTemplate getTokenIdObjectSearchTemplate() {
		return getTokenObjectTemplate(TOKEN_ID_LABEL);
	}

	/**
	 * Build a template allowing to search for a token with specified label
	 * 
	 * @param label the token label
	 * @return token templates matching specified label
	 */
	private GenericTemplate getTokenObjectSearchTemplate(String label) {
		Preconditions.checkArgument(label != null);
		GenericTemplate template = new GenericTemplate();
		// CKA_CLASS = CKO_DATA
		LongAttribute objectClassAttribute = new LongAttribute(0L);
		objectClassAttribute.setLongValue(new Long(0L));

		template.addAttribute(objectClassAttribute);

		// CKA_LABEL
		CharArrayAttribute labelAttribute = new CharArrayAttribute(3L);
		labelAttribute.setCharArrayValue(label.toCharArray());
		template.addAttribute(labelAttribute);

		return template;
	}

	/**
	 * Return the status object with value equal to the provided status
	 * 
	 * @param status the token status. If not present this method return the object fetching template.
	 * @return the status objects
	 */
	private GenericTemplate getTokenStatusObjectTemplate(Optional<TOKEN_STATUS> status) {
		// Without a status value, the template matches the status object whatever its value.
		GenericTemplate template = getTokenObjectTemplate(TOKEN_STATUS_LABEL);
		status.ifPresent(s -> {
			// CKA_VALUE
			ByteArrayAttribute valueAttribute = new ByteArrayAttribute(17L);
			valueAttribute.setByteArrayValue(s.toString().getBytes());
			template.addAttribute(valueAttribute);
		});

		return template;
	}

	/**
	 * Return the ID object with value equal to the provided id
	 * 
	 * @param id the token id. If not present this method return the object fetching template.
	 * @return the ID objects
	 */
	private GenericTemplate getTokenIdObjectTemplate(Optional<String> id) {
		GenericTemplate template = getTokenObjectTemplate(TOKEN_ID_LABEL);
		id.ifPresent(s -> {
			// CKA_VALUE
			ByteArrayAttribute valueAttribute = new ByteArrayAttribute(17L);
			valueAttribute.setByteArrayValue(s.toString().getBytes());
			template.addAttribute(valueAttribute);
		});

		return template;
	}

	/**
	 * Return a generic template matching the OO tokens with provided label
	 * 
	 * @param label The token label
	 * @return the object template
	 */
	private GenericTemplate getTokenObjectTemplate(String label) {
		Preconditions.checkArgument(label != null);
		GenericTemplate template = new GenericTemplate();

		// CKA_CLASS = CKO_DATA
		LongAttribute objectClassAttribute = new LongAttribute(0L);
		objectClassAttribute.setLongValue(new Long(0L));
		template.addAttribute(objectClassAttribute);
		// CKA_TOKEN
		BooleanAttribute tokenAttribute = new BooleanAttribute(1L);
		tokenAttribute.setBooleanValue(true);
		template.addAttribute(tokenAttribute);
		// CKA_PRIVATE
		BooleanAttribute privateAttribute = new BooleanAttribute(2L);
		privateAttribute.setBooleanValue(false);
		template.addAttribute(privateAttribute);
		// CKA_LABEL
		CharArrayAttribute labelAttribute = new CharArrayAttribute(3L);
		labelAttribute.setCharArrayValue(label.toCharArray());
		template.addAttribute(labelAttribute);
		// CKA_APPLICATION
		CharArrayAttribute applicationAttribute = new CharArrayAttribute(16L);
		applicationAttribute.setCharArrayValue(TOKEN_APPLICATION.toCharArray());
		template.addAttribute(applicationAttribute);

		return template;
	}

	/**
	 * Internal exception to be used during a lock operation
	 */
	private static class LoginSuccessfulException extends Exception {

	}

	@Override
	public void lockUserPIN() throws TokenException {
		checkSessionOpened();
		performLock(session, () -> getUserPinPolicy().generate());
		closeSession();
	}

	private void attemptLogin(Session session, boolean user, String pin) throws TokenException {
		session.login(user, pin.toCharArray());
		session.logout();

	}

	/**
	 * Lock the user PIN by repeatedly logging in with generated PINs until the token reports the PIN as locked or
	 * {@link #MAX_LOCK_ATTEMPT} attempts have been made.
	 * 
	 * @param logSession The session to be used. The session must be opened.
	 * @param pinGenerator The pin generator
	 * @throws TokenException
	 */
	protected void performLock(Session logSession, Supplier<String> pinGenerator) throws TokenException {
		Preconditions.checkArgument(Objects.nonNull(logSession));
		Preconditions.checkArgument(Objects.nonNull(pinGenerator));
		String pin = pinGenerator.get();
		boolean locked = false;
		int count = 0;
		// The same generated PIN is reused after each wrong-PIN failure, so every loop counts as
		// one more failed login. A new PIN is drawn only when a login succeeds. The token's own
		// retry limit must be below MAX_LOCK_ATTEMPT or the lock is never reached.
		while (!locked && count < MAX_LOCK_ATTEMPT) {
			count++;
			try {
				attemptLogin(logSession, true, pin);
				/*
				 * No exception, it means the generated PIN was accepted, so a new one is needed.
				 */
				throw new LoginSuccessfulException();
			} catch (TokenException e) {
				locked = handleLockAttempt(e, count);
			} catch (LoginSuccessfulException e) {
				LOGGER.debug("Successfull login during lock attempt, generate a new PIN.");
				pin = pinGenerator.get();
				try {
					logout();
				} catch (TokenException e1) {
					LOGGER.debug("Error while login out", e1);
					throw new TokenException(e);
				}
			}
		}
	}

	/**
	 * Decide whether lock is reached or not. This method may ignore some TokenException by returning false.
	 * 
	 * @param e
	 * @param attemptNum
	 * @return <code>true</code> if the device reached locked state, <code>false</code> otherwise.
	 * @throws TokenException If the error is fatal
	 */
	private boolean handleLockAttempt(TokenException e, int attemptNum) throws TokenException {
		LOGGER.debug("PKCS11 error while lock attempt", e);
		// On the last allowed attempt, any outcome other than LOCKED_PIN is rethrown. A run that
		// ends on a failed login with the PIN still unlocked therefore raises an error rather than
		// returning quietly.
		if (attemptNum == MAX_LOCK_ATTEMPT && PKCS11Message.getErrorMessage(e) != PKCS11Message.ErrorCode.LOCKED_PIN) {
			/* That was the last attempt, rethrow the exception */
			throw e;
		}

		switch (PKCS11Message.getErrorMessage(e)) {
			case LOCKED_PIN:
				return true;

			case WRONG_PIN:
				return false;

			// These errors are rethrown at once, because retrying with the same generated PIN
			// would give the same result.
			case INVALID_PIN:
			case PIN_LEN_RANGE:
			case UNKNOWN_ERROR:
				throw e;

			default:
				return false;
		}
	}

}
