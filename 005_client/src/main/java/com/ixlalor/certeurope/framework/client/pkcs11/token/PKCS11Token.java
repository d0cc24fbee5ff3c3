/*
 * Wraps one PKCS#11 token and the single session this object opens on it. It provides the PIN,
 * prepersonalization, key generation, certificate and status-object operations shared by token
 * types, while subclasses supply the default PINs and may override the template generators. Most
 * operations call checkSessionOpened to reuse or open the session held in the session field. Those
 * that need authentication log in, act, and log out in a finally block, often through
 * executeLoggedAction. Unlock and prepersonalization switch the slot to non-UTF-8 encoding,
 * restore UTF-8 afterwards and re-fetch the token each time. Token state and identity are kept as
 * public data objects tagged by label and application, built through GenericTemplate helpers.
 */
package com.ixlalor.certeurope.framework.client.pkcs11.token;

import com.google.common.base.Preconditions;
import com.ixlalor.certeurope.framework.client.pkcs11.module.PKCS11Module;
import com.ixlalor.certeurope.framework.client.pkcs11.token.strategy.KeyPairGenerationStrategy;
import com.ixlalor.certeurope.framework.client.pkcs11.token.template.ECTemplateGenerator;
import com.ixlalor.certeurope.framework.client.pkcs11.token.template.KeyRole;
import com.ixlalor.certeurope.framework.client.pkcs11.token.template.RSATemplateGenerator;
import com.ixlalor.certeurope.framework.client.pkcs11.token.template.StandardECTemplateGenerator;
import com.ixlalor.certeurope.framework.client.pkcs11.token.template.StandardRSATemplateGenerator;
import com.ixlalor.certeurope.framework.client.pkcs11.token.template.TemplateGenerator;
import com.ixlalor.certeurope.framework.client.pkcs11.utils.PKCS11Message;
import com.ixlalor.certeurope.framework.client.pkcs11.utils.PKCS11TextFormat;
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
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for token. Implements all methods common to all tokens. Tokens that present a specific behavior should
 * extend this class.
 *
 */
public abstract class PKCS11Token implements IPKCS11Token {
    /** Logger */
    private static final Logger LOGGER = LoggerFactory.getLogger(PKCS11Token.class);

    /** Corresponding Token */
    protected Token token;

    /** Session open on the token. Null if the token is not built upon an active session. */
    protected Session session;

    /** Module of the token. **/
    protected PKCS11Module module;

    /**
     * Upper bound on login attempts in performLock; handleLockAttempt rethrows the error of the
     * attempt whose number equals it, so at most this many wrong logins are made.
     */
    protected static int MAX_LOCK_ATTEMPT = 32;

    /**
     * CKA_LABEL of the public data object holding the token status; isActivated, setPersonalized
     * and setAsActivated find or create it through this label.
     */
    private static final String TOKEN_STATUS_LABEL = "oostatus";

    /**
     * CKA_LABEL of the data object holding the identity string written by setIdentity and read by
     * getIdentity.
     */
    private static final String TOKEN_ID_LABEL = "ooid";

    /**
     * CKA_APPLICATION value set on both the status and identity data objects, so searches built
     * from getTokenObjectTemplate only match objects carrying it.
     */
    private static final String TOKEN_APPLICATION = "oocms";

    /**
     * Status values are stored as the bytes of their enum name in CKA_VALUE, so renaming a
     * constant stops existing tokens from matching.
     */
    private enum TOKEN_STATUS {
        PERSONALIZED, ACTIVATED
    }

    /**
     * Builds a new token given its PKCS#11 token.
     *
     * @param token
     *            Corresponding {@link Token}
     * @param module
     *            Module owner of the token
     * @throws TokenException
     */
    public PKCS11Token(Token token, PKCS11Module module) throws TokenException {
        LOGGER.debug("Initialize PKCS11Token");
        // Reading token info here means a token that cannot answer fails construction with
        // TokenException before any field is assigned.
        LOGGER.debug(token.getTokenInfo().toString());
        this.token = token;
        this.module = module;

        // templateGenerators is already filled in by its field initializer, which runs before this
        // body; init calls the overridable generator getters, so a subclass override runs before
        // that subclass's own field initializers.
        init();
    }

    /**
     * Registered key pair generation template generation strategies.
     */
    private Map<Class<? extends TemplateGenerator>, TemplateGenerator> templateGenerators = new HashMap<>();

    /**
     * @return templateGenerators
     */
    private Map<Class<? extends TemplateGenerator>, TemplateGenerator> getTemplateGenerators() {
        return templateGenerators;
    }

    /**
     * Init the token. Registers the RSA and EC template generators.
     *
     */
    private void init() {
        // Keys are the generator interfaces that KeyPairGenerationStrategy.getStrategy receives
        // through getTemplateGenerators; since the map is private, subclasses change templates by
        // overriding the getters.
        templateGenerators.put(RSATemplateGenerator.class, getRSATemplateGenerator());
        templateGenerators.put(ECTemplateGenerator.class, getECTemplateGenerator());
    }

    /**
     * Unloads token.
     *
     * @throws TokenException
     *             Token exception
     */
    @Override
    public void unload() throws TokenException {
        // Only this object's session is closed; the next operation reopens one lazily through
        // checkSessionOpened.
        closeSession();
    }

    /**
     * Changes user pin
     *
     * @param oldPin
     *            Old User pin
     * @param newPin
     *            New User pin
     * @throws TokenException
     *             On access error
     */
    @Override
    public void changeUserPin(String oldPin, String newPin) throws TokenException {
        checkSessionOpened();
        // Both PINs are passed as plain chars, unlike the SO values and unlock codes, which go
        // through hexToChar.
        session.setPIN(oldPin.toCharArray(), newPin.toCharArray());
    }

    /**
     * Unlock user pin.
     *
     * @param unlockCode
     *            Unlock code
     * @param newPin
     *            New User pin
     * @throws TokenException
     *             On access error
     */
    @Override
    public void unlockUserPin(String unlockCode, String newPin) throws TokenException {
        // The unlock must run while the slot uses non-UTF-8 encoding; the finally block restores
        // UTF-8 and re-fetches the token even if the unlock fails.
        prepareNonUTF8Environment();
        try {
            _doUnlock(unlockCode, newPin);
        } finally {
            closeNonUTF8Session();
        }
    }

    /**
     * Expects to run between prepareNonUTF8Environment and closeNonUTF8Session, and the state
     * check rejects a UTF-8 session. It sets the user PIN with initPIN after an SO login and
     * closes the session, so the caller's next step starts from a fresh one.
     */
    private void _doUnlock(String unlockCode, String newPin) throws TokenException {
        checkSessionOpened();
        Preconditions.checkState(!session.isSetUtf8Encoding(), "This is not a non-utf-8 session!");
        // false selects the security officer user type; the unlock code goes through hexToChar
        // while the new PIN on the next line is taken as plain chars.
        session.login(false, PKCS11TextFormat.hexToChar(unlockCode));
        session.initPIN(newPin.toCharArray());
        closeSession();
    }

    /**
     * Closes this object's session and every session on the token before switching the slot to
     * non-UTF-8. It then replaces token with a fresh Token from the slot; _doUnlock and
     * changeSOPIN check that the session opened next is non-UTF-8.
     */
    private void prepareNonUTF8Environment() throws TokenException {
        Preconditions.checkState(Objects.nonNull(token));

        closeSession();
        token.closeAllSessions();
        final Slot slot = token.getSlot();
        slot.setUtf8Encoding(false);
        token = slot.getToken();
    }

    /**
     * Mirror of prepareNonUTF8Environment: closes all sessions, switches the slot back to UTF-8
     * and re-fetches token; it runs from finally blocks so a failure does not leave the slot in
     * non-UTF-8 mode.
     */
    private void closeNonUTF8Session() throws TokenException {
        closeSession();
        token.closeAllSessions();
        final Slot slot = token.getSlot();
        slot.setUtf8Encoding(true);
        token = slot.getToken();
    }

    /**
     * @return ID of the slot holding the token
     */
    @Override
    public long getSlotId() {
        return token.getSlot().getSlotID();
    }

    /**
     * @return Default security officer PIN
     */
    @Override
    public abstract String getDefaultSOPIN();

    /**
     *
     * @param prepersoParams
     *            Prepersonalization parameters (SOPINs and label)
     * @throws TokenException
     *             On access error
     */
    @Override
    public void prepersonalize(PKCS11TokenPrepersonalizationParams prepersoParams) throws TokenException {
        // Order matters: initToken re-initializes the token with the current SO PIN and the new
        // label, and changeSOPIN then replaces that SO PIN. _doUnlock uses the new SO PIN as
        // unlock code to set the user PIN to getDefaultUserPin, and each helper closes its session
        // so the next reopens one.
        prepareNonUTF8Environment();
        try {
            // Runs with no session open, since prepareNonUTF8Environment has just closed all of
            // them.
            token.initToken(PKCS11TextFormat.hexToChar(prepersoParams.getOldSopin()), prepersoParams.getLabel());
            changeSOPIN(prepersoParams.getOldSopin(), prepersoParams.getNewSopin());
            _doUnlock(prepersoParams.getNewSopin(), getDefaultUserPin());
        } finally {
            closeNonUTF8Session();
        }
    }

    /**
     * Logs in as security officer with the old SO PIN and changes it with setPIN, with both values
     * converted by hexToChar; closing the session at the end lets the next step open its own.
     */
    private void changeSOPIN(String oldSopin, String newSopin) throws TokenException {
        LOGGER.info("Changing SOPIN...");

        checkSessionOpened();
        Preconditions.checkState(!session.isSetUtf8Encoding(), "This is not a non-utf-8 session!");
        session.login(false, PKCS11TextFormat.hexToChar(oldSopin));
        LOGGER.info("Logged as security officer");
        session.setPIN(PKCS11TextFormat.hexToChar(oldSopin), PKCS11TextFormat.hexToChar(newSopin));
        closeSession();

        LOGGER.info("SOPIN Changed successfully");
    }

    /**
     * @return Default user PIN
     */
    @Override
    public abstract String getDefaultUserPin();

    /**
     * Opens a session on the token.
     *
     * @throws TokenException
     *             Token exception
     */
    private void openSession() throws TokenException {
        // Opens a serial, read-write session with no application object and no notification
        // callback.
        session = token.openSession(true, true, null, null);
    }

    /**
     * Checks if session is open
     *
     * @throws TokenException
     *             Token exception
     */
    protected void checkSessionOpened() throws TokenException {
        // openSession is only reached through here, so one session is opened lazily and then
        // reused until closeSession clears it.
        if (session == null) {
            openSession();
        }
    }

    /**
     * Closes current session
     *
     * @throws TokenException
     *             Token exception
     */
    protected void closeSession() throws TokenException {
        // Does nothing when no session is open; resetting the field to null makes
        // checkSessionOpened open a new one next time.
        if (session != null) {
            session.closeSession();
            session = null;
        }
    }

    /**
     * Generates a key pair on the token.
     *
     * @param keyAlgorithm
     *            The key algorithm. Can be ECDSA or RSA.
     * @param role
     *            Role of the key (signature or encryption)
     * @return Generated key pair
     * @throws TokenException
     *             On access error
     */
    @Override
    public KeyPair generateKeyPair(final KeyAlgorithm keyAlgorithm, final KeyRole role) throws TokenException {
        // The strategy is chosen before the session is opened; it supplies the mechanism and both
        // the public and private key templates.
        final KeyPairGenerationStrategy strategy = KeyPairGenerationStrategy.getStrategy(keyAlgorithm, role,
                getTemplateGenerators());

        checkSessionOpened();
        // Key generation runs as the normal user (true) with the subclass's default user PIN; the
        // finally block logs out whether generation succeeds or throws.
        session.login(true, getDefaultUserPin().toCharArray());

        KeyPair keyPair = null;
        try {
            keyPair = session.generateKeyPair(strategy.getMechanism(), strategy.getPublicKeyTemplate(),
                    strategy.getPrivateKeyTemplate());
        } catch (final TokenException e) {
            throw e;
        } finally {
            session.logout();
        }

        return keyPair;
    }

    /** {@inheritDoc} */
    @Override
    public RSATemplateGenerator getRSATemplateGenerator() {
        // Subclasses override this to supply token-specific RSA templates; init registers the
        // result once, at construction.
        return new StandardRSATemplateGenerator();
    }

    /** {@inheritDoc} */
    @Override
    public ECTemplateGenerator getECTemplateGenerator() {
        // Subclasses override this to supply token-specific EC templates; init registers it once,
        // at construction.
        return new StandardECTemplateGenerator();
    }

    /**
     * Return the list of certificates present on the token.
     *
     * @return List of certificates
     * @throws TokenException
     *             On access error
     */
    @Override
    public List<X509Certificate> listCertificates() throws TokenException, CertificateException {
        // The search runs without login, so only objects visible in a public session are listed.
        checkSessionOpened();

        // iterate through X509 certificates
        final X509PublicKeyCertificate template = new X509PublicKeyCertificate();
        session.findObjectsInit(template);
        final List<X509Certificate> certs = new ArrayList<>();
        iaik.pkcs.pkcs11.objects.Object[] objs;
        CertificateFactory x509CertificateFactory = null;
        // Objects are fetched one at a time until findObjects returns an empty array; a token with
        // no certificates yields an empty list.
        for (objs = session.findObjects(1); objs.length > 0; objs = session.findObjects(1)) {
            final iaik.pkcs.pkcs11.objects.Object o = objs[0];
            if (o instanceof X509PublicKeyCertificate) {
                final X509PublicKeyCertificate cert = (X509PublicKeyCertificate) o;
                // The X.509 CertificateFactory is created only once the first certificate is
                // found.
                if (x509CertificateFactory == null) {
                    x509CertificateFactory = CertificateFactory.getInstance("X.509");
                }
                // CKA_VALUE holds the DER certificate, which the factory parses into a JDK
                // X509Certificate.
                final X509Certificate x509 = (X509Certificate) x509CertificateFactory
                        .generateCertificate(new ByteArrayInputStream(cert.getValue().getByteArrayValue()));
                certs.add(x509);
                cert.getValue().getByteArrayValue();
            } else {
                // Any non-X.509 object returned by the search aborts the whole listing with a
                // TokenException.
                throw new TokenException("Object is not a X509PublicKeyCertificate");
            }
        }
        // Ends the find operation so the session can start another search.
        session.findObjectsFinal();

        return certs;
    }

    @Override
    public TokenInfo getTokenInfo() throws TokenException {
        Preconditions.checkState(Objects.nonNull(token));
        return token.getTokenInfo();
    }

    /**
     * Searchs if one of the key of this token (not necessarily related to the token) matches the given certificate.
     *
     * @param certificate
     *            Certificate to match against. If no key matches (only RSA keys are searched), return null
     * @param userPin
     *            User pin used to log in for the search
     * @return ID of the matching key pair
     *
     * @throws TokenException
     *             On access error and if there is not readable private key.
     */
    @Override
    public byte[] findPublicKeyId(final X509Certificate certificate, final String userPin) throws TokenException {
        // Only RSA certificates are matched: a private key template is filled with the
        // certificate's modulus, so a key whose CKA_MODULUS equals it is found.
        final RSAPrivateKey template = new RSAPrivateKey();
        // A non-RSA public key returns null without touching the session.
        if (!(certificate.getPublicKey() instanceof RSAPublicKey)) {
            return null;
        }
        final RSAPublicKey publicKey = (RSAPublicKey) certificate.getPublicKey();
        // Converts the modulus to unsigned bytes so it compares with the CKA_MODULUS value stored
        // on the token.
        final byte[] modulus = Util.unsignedBigIntergerToByteArray(publicKey.getModulus());
        template.getModulus().setByteArrayValue(modulus);

        // Private keys need an authenticated search, so the user PIN is passed and findObject runs
        // the search logged in as user.
        List<iaik.pkcs.pkcs11.objects.Object> objects = findObject(template, Optional.of(userPin));

        if (Objects.nonNull(objects) && objects.size() > 0) {
            // Only the first match counts; its CKA_ID is the value insertCertificate takes as
            // keyId to link a certificate to this key.
            final Key key = (Key) objects.get(0);

            final byte[] keyId = key.getId().getByteArrayValue();
            LOGGER.debug("Found matching key on the token: " + key);
            return keyId;
        } else {
            return null;
        }
    }

    /**
     * Insert a certificate on the token.
     *
     * @param certificate
     *            Certificate to add
     * @param keyId
     *            ID of the matching key pair
     * @throws CertificateEncodingException
     *             Erreur certificat
     * @throws IOException
     *             Erreur encodage
     * @throws TokenException
     *             Erreur carte
     */
    @Override
    public void insertCertificate(final X509Certificate certificate, final byte[] keyId)
            throws IOException, CertificateEncodingException, TokenException {
        // The casts to Name below need the certificate's subject and issuer to be IAIK Name
        // objects; any other type raises ClassCastException.
        Preconditions.checkArgument(certificate != null);
        Preconditions.checkArgument(keyId != null);

        final X509PublicKeyCertificate x509Certificate = new X509PublicKeyCertificate();
        final Name subject = (Name) certificate.getSubjectDN();
        final Name issuer = (Name) certificate.getIssuerDN();

        // Computing the label calls findObject without a PIN, which opens the session that the
        // login further down relies on.
        String label = getCertificateUniqueLabel(certificate, 1);

        // CKA_SERIAL_NUMBER is stored as the DER encoding of the ASN.1 INTEGER, not as the raw
        // number bytes.
        INTEGER asn1Integer = new INTEGER(certificate.getSerialNumber());
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DerCoder.encodeTo(asn1Integer, buffer);

        // Fill in the signature key's certificate properties
        x509Certificate.getToken().setBooleanValue(Boolean.TRUE);
        // A persistent token object that is public, so listCertificates and
        // getCertificateUniqueLabel can find it later without login.
        x509Certificate.getPrivate().setBooleanValue(Boolean.FALSE);
        x509Certificate.getLabel().setCharArrayValue(label.toCharArray());
        x509Certificate.getSerialNumber().setByteArrayValue(buffer.toByteArray());
        // Using the key pair's CKA_ID links the certificate to that key.
        x509Certificate.getId().setByteArrayValue(keyId);
        x509Certificate.getSubject().setByteArrayValue(subject.getEncoded());
        x509Certificate.getIssuer().setByteArrayValue(issuer.getEncoded());
        x509Certificate.getValue().setByteArrayValue(certificate.getEncoded());

        // Creation runs logged in as user with the default user PIN; the error is logged and
        // rethrown, and logout in finally runs even when createObject fails.
        session.login(true, getDefaultUserPin().toCharArray());
        try {
            session.createObject(x509Certificate);
        } catch (Exception e) {
            LOGGER.error("Error while creating new object", e);
            throw e;
        } finally {
            session.logout();
        }
    }

    /**
     * Labels built by getCertificateLabel are at most this many characters: the number suffix is
     * kept whole and the name part is cut.
     */
    private static int MAX_LABEL_SIZE = 32;

    /**
     * Name part: subject common name, a dash, issuer common name.
     */
    private static final String LABEL_NAME_TEMPLATE = "{0}-{1}";

    /**
     * Suffix of a space, a hash and the counter, for example " #1".
     */
    private static final String LABEL_NUMBER_TEMPLATE = " #{0}";

    private static final String LABEL_TEMPLATE = "{0}{1}";

    /**
     * Worked example: subject CN "Test User", issuer CN "Test CA" and number 1 give "Test
     * User-Test CA" (17 chars) and " #1" (3 chars); 20 is at most 32, so the label is "Test
     * User-Test CA #1". A 40-char name part would be cut to 32 - 3 = 29 chars, giving exactly 32.
     */
    private String getCertificateLabel(Name subject, Name issuer, int number) {
        String subjectCommonName = subject.getRDN(ObjectID.commonName);
        String issuerCommonName = issuer.getRDN(ObjectID.commonName);
        String labelName = MessageFormat.format(LABEL_NAME_TEMPLATE, subjectCommonName, issuerCommonName);
        String labelNumber = MessageFormat.format(LABEL_NUMBER_TEMPLATE, number);
        if (labelName.length() + labelNumber.length() > MAX_LABEL_SIZE) {
            labelName = labelName.substring(0, MAX_LABEL_SIZE - labelNumber.length());
        }
        return MessageFormat.format(LABEL_TEMPLATE, labelName, labelNumber);
    }

    /**
     * Builds the candidate label for number and searches, without login, for a public token
     * certificate already carrying it. On any hit it recurses with number + 1, so it returns the
     * first free label from the given number on, e.g. "... #2" when "... #1" exists.
     */
    private String getCertificateUniqueLabel(X509Certificate x509Certificate, int number) throws TokenException {
        X509PublicKeyCertificate x509PublicKeyCertificate = new X509PublicKeyCertificate();

        x509PublicKeyCertificate.getToken().setBooleanValue(Boolean.TRUE);
        x509PublicKeyCertificate.getPrivate().setBooleanValue(Boolean.FALSE);

        String label = getCertificateLabel((Name) x509Certificate.getSubjectDN(), (Name) x509Certificate.getIssuerDN(),
                number);

        x509PublicKeyCertificate.getLabel().setCharArrayValue(label.toCharArray());
        List<iaik.pkcs.pkcs11.objects.Object> existingObjects = findObject(x509PublicKeyCertificate, Optional.empty());
        return existingObjects.size() > 0 ? getCertificateUniqueLabel(x509Certificate, number + 1) : label;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<iaik.pkcs.pkcs11.objects.Object> findObject(final iaik.pkcs.pkcs11.objects.Object template,
            final Optional<String> pin) throws TokenException {
        // The search is a function so it can run inside executeLoggedAction or directly on the
        // current session; checked exceptions are wrapped in RuntimeException because Function
        // cannot throw them.
        Function<Session, List<iaik.pkcs.pkcs11.objects.Object>> searchCall = s -> {
            try {
                final List<iaik.pkcs.pkcs11.objects.Object> objects = new ArrayList<>();
                s.findObjectsInit(template);
                iaik.pkcs.pkcs11.objects.Object[] matchingKeys;
                // Collects every match one object at a time until an empty array comes back.
                while ((matchingKeys = s.findObjects(1)).length > 0) {
                    objects.add(matchingKeys[0]);
                }
                session.findObjectsFinal();
                return objects;
            } catch (Exception e) {
                LOGGER.error("Error while finding object");
                throw new RuntimeException(e);
            }
        };
        // With a PIN the search runs logged in as user (true) and logs out afterwards; without one
        // it runs unauthenticated on the current session, opening it if needed.
        if (pin.isPresent()) {
            return executeLoggedAction(searchCall, true, pin.get());
        } else {
            checkSessionOpened();
            return searchCall.apply(session);
        }
    }

    /** {@inheritDoc} */
    @Override
    public <T> T executeLoggedAction(final Function<Session, T> action, boolean loginType, final String pin)
            throws TokenException {
        // Opens the session if needed and logs in with the given user type (true for user, false
        // for security officer). The finally block logs out even if the action throws, and the
        // exception is logged and passed on unchanged.
        checkSessionOpened();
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

    /** {@inheritDoc} */
    @Override
    public void attemptLogin(boolean userType, String pin) throws TokenException {
        // Checks a PIN by logging in and straight out; a wrong PIN surfaces as the TokenException
        // from login, and logout is then not reached.
        checkSessionOpened();
        session.login(userType, pin.toCharArray());
        session.logout();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isUserPINLocked() {
        // A failure to read token info is reported as locked, so callers never get false when the
        // state is unknown.
        try {
            return token.getTokenInfo().isUserPinLocked();
        } catch (TokenException e) {
            LOGGER.error("Error while getting token info");
            return true;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void logout() throws TokenException {
        // Opens a session first if none exists, so logout always has a session to act on.
        checkSessionOpened();
        session.logout();
    }

    /** {@inheritDoc} */
    @Override
    public void setPersonalized(String pin) throws TokenException {
        // Creates the public status data object with value PERSONALIZED while logged in as user
        // with the given PIN, then closes the session. Nothing here checks for an existing status
        // object before creating one.
        GenericTemplate template = getTokenStatusObjectTemplate(Optional.of(TOKEN_STATUS.PERSONALIZED));
        checkSessionOpened();
        executeLoggedAction((s) -> {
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
     * Thrown by isActivated when the token carries no status object at all, as distinct from one
     * not yet activated.
     */
    public static class UnknownTokenException extends Exception {
    }

    /** {@inheritDoc} */
    @Override
    public boolean isActivated() throws TokenException, UnknownTokenException {
        // Two searches without login: the first, with no value attribute, matches a status object
        // in any state, and the second adds CKA_VALUE ACTIVATED. No status object throws
        // UnknownTokenException, a PERSONALIZED one returns false and an ACTIVATED one returns
        // true.
        checkSessionOpened();

        GenericTemplate template;
        template = getTokenStatusObjectSearchTemplate();
        List<iaik.pkcs.pkcs11.objects.Object> objects;
        objects = findObject(template, Optional.empty());

        if (objects.size() == 0) {
            throw new UnknownTokenException();
        }

        template = getTokenStatusObjectTemplate(Optional.of(TOKEN_STATUS.ACTIVATED));
        List<iaik.pkcs.pkcs11.objects.Object> activatedObjects = findObject(template, Optional.empty());
        closeSession();

        return activatedObjects.size() > 0;
    }

    /** {@inheritDoc} */
    @Override
    public void setAsActivated(String pin) throws TokenException {
        GenericTemplate template;
        // The change needs an existing PERSONALIZED status object; a token already ACTIVATED or
        // never personalized fails here, because the value attribute no longer or never matched.
        template = getTokenStatusObjectTemplate(Optional.of(TOKEN_STATUS.PERSONALIZED));
        List<iaik.pkcs.pkcs11.objects.Object> objects;
        objects = findObject(template, Optional.empty());
        if (objects.isEmpty()) {
            throw new TokenException("Token is not in the PERSONALIZED state");
        }
        final iaik.pkcs.pkcs11.objects.Object status = objects.get(0);

        GenericTemplate updateTemplate = new GenericTemplate();
        // CKA_VALUE
        ByteArrayAttribute valueAttribute = new ByteArrayAttribute(17L);
        // Only CKA_VALUE is rewritten, turning the object found above from PERSONALIZED into
        // ACTIVATED in place, as the user logged in with the given PIN.
        valueAttribute.setByteArrayValue(TOKEN_STATUS.ACTIVATED.toString().getBytes());
        updateTemplate.addAttribute(valueAttribute);

        executeLoggedAction((s) -> {
            try {
                session.setAttributeValues(status, updateTemplate);
                return null;
            } catch (TokenException e) {
                LOGGER.error(e.toString());
                throw new RuntimeException(e);
            }
        }, true, pin);
    }

    /** {@inheritDoc} */
    @Override
    public void setIdentity(String pin, String id) throws TokenException {
        // Stores the id as the CKA_VALUE bytes of a public identity data object; the bytes come
        // from the platform default charset, and getIdentity reads them back as UTF-8.
        GenericTemplate template = getTokenIdObjectTemplate(Optional.of(id));
        checkSessionOpened();
        executeLoggedAction((s) -> {
            try {
                return session.createObject(template);
            } catch (TokenException e) {
                LOGGER.debug(e.toString());
                throw new RuntimeException(e);
            }
        }, true, pin);
        closeSession();
    }

    /** {@inheritDoc} */
    @Override
    public Optional<String> getIdentity() throws TokenException, UnknownTokenException {
        // Searches for the identity object without login; the session is closed right after the
        // search, before the value is decoded.
        GenericTemplate template = getTokenIdObjectSearchTemplate();
        checkSessionOpened();
        final List<iaik.pkcs.pkcs11.objects.Object> objects = findObject(template, Optional.empty());
        closeSession();

        // A token with no identity object gives an empty Optional; if several are found, the first
        // is used.
        if (objects.size() == 0) {
            return Optional.empty();
        }

        iaik.pkcs.pkcs11.objects.Object identityObject = objects.get(0);
        // CKA_VALUE
        ByteArrayAttribute attribute = (ByteArrayAttribute) identityObject.getAttribute(17L);

        String identity = null;
        try {
            // A failed decoding would leave identity null and the result empty, but UTF-8 is
            // always supported by the Java platform.
            identity = new String(attribute.getByteArrayValue(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LOGGER.error(e.toString());
        }
        return Optional.ofNullable(identity);
    }

    /**
     * Status search template: the common template (class, token, private, label, application) with
     * no value, so it matches a status object in any state.
     */
    private GenericTemplate getTokenStatusObjectSearchTemplate() {
        return getTokenObjectTemplate(TOKEN_STATUS_LABEL);
    }

    private GenericTemplate getTokenIdObjectSearchTemplate() {
        return getTokenObjectTemplate(TOKEN_ID_LABEL);
    }

    /**
     * Narrower template with only object class and label, which matches data objects of any
     * application and visibility.
     */
    private GenericTemplate getTokenObjectSearchTemplate(String label) {
        Preconditions.checkArgument(label != null);
        final GenericTemplate template = new GenericTemplate();

        // class: data object
        final LongAttribute objectClassAttribute = new LongAttribute(0L);
        objectClassAttribute.setLongValue(new Long(0L));
        template.addAttribute(objectClassAttribute);

        // label
        final CharArrayAttribute labelAttribute = new CharArrayAttribute(3L);
        labelAttribute.setCharArrayValue(label.toCharArray());
        template.addAttribute(labelAttribute);

        return template;
    }

    /**
     * Adds CKA_VALUE with the status name bytes when a status is given; with an empty Optional the
     * result equals the status search template.
     */
    private GenericTemplate getTokenStatusObjectTemplate(Optional<TOKEN_STATUS> status) {
        GenericTemplate template = getTokenObjectTemplate(TOKEN_STATUS_LABEL);

        status.ifPresent(s -> {
            // value
            final ByteArrayAttribute valueAttribute = new ByteArrayAttribute(17L);
            valueAttribute.setByteArrayValue(s.toString().getBytes());
            template.addAttribute(valueAttribute);
        });

        return template;
    }

    /**
     * Same pattern as the status template, with the id string's bytes as CKA_VALUE.
     */
    private GenericTemplate getTokenIdObjectTemplate(Optional<String> id) {
        GenericTemplate template = getTokenObjectTemplate(TOKEN_ID_LABEL);

        id.ifPresent(s -> {
            // value
            final ByteArrayAttribute valueAttribute = new ByteArrayAttribute(17L);
            valueAttribute.setByteArrayValue(s.toString().getBytes());
            template.addAttribute(valueAttribute);
        });

        return template;
    }

    /**
     * Common template for both creation and search: data object class (CKO_DATA is 0), persistent
     * token object, public, the given label and TOKEN_APPLICATION. Attribute codes follow PKCS#11:
     * 0 class, 1 token, 2 private, 3 label, 16 application, and 17 value in the callers.
     */
    private GenericTemplate getTokenObjectTemplate(String label) {
        Preconditions.checkArgument(label != null);
        final GenericTemplate template = new GenericTemplate();

        // class: data object
        final LongAttribute objectClassAttribute = new LongAttribute(0L);
        objectClassAttribute.setLongValue(new Long(0L));
        template.addAttribute(objectClassAttribute);

        // token
        final BooleanAttribute tokenAttribute = new BooleanAttribute(1L);
        tokenAttribute.setBooleanValue(true);
        template.addAttribute(tokenAttribute);

        // private
        final BooleanAttribute privateAttribute = new BooleanAttribute(2L);
        privateAttribute.setBooleanValue(false);
        template.addAttribute(privateAttribute);

        // label
        final CharArrayAttribute labelAttribute = new CharArrayAttribute(3L);
        labelAttribute.setCharArrayValue(label.toCharArray());
        template.addAttribute(labelAttribute);

        // application
        final CharArrayAttribute applicationAttribute = new CharArrayAttribute(16L);
        applicationAttribute.setCharArrayValue(TOKEN_APPLICATION.toCharArray());
        template.addAttribute(applicationAttribute);

        return template;
    }

    /**
     * Used only inside performLock to send a successful login to its own catch branch.
     */
    private static class LoginSuccessfulException extends Exception {
    }

    @Override
    public void lockUserPIN() throws TokenException {
        // Runs the lock loop on this object's session with PINs drawn from the user PIN policy,
        // then closes the session.
        checkSessionOpened();
        performLock(session, () -> getUserPinPolicy().generate());
        closeSession();
    }

    /**
     * Unlike the public attemptLogin, this works on the given session; performLock always calls it
     * for the user type.
     */
    private void attemptLogin(Session session, boolean user, String pin) throws TokenException {
        session.login(user, pin.toCharArray());
        session.logout();
    }

    /**
     * Repeatedly logs in as user with a generated PIN until the token reports the PIN locked.
     * handleLockAttempt classifies each failed login: stop, retry or rethrow. A successful login
     * means the PIN was valid, so a new one is drawn and this object's session logged out before
     * retrying; the loop ends after at most MAX_LOCK_ATTEMPT tries.
     */
    protected void performLock(Session logSession, Supplier<String> pinGenerator) throws TokenException {
        Preconditions.checkArgument(Objects.nonNull(logSession));
        Preconditions.checkArgument(Objects.nonNull(pinGenerator));

        String pin = pinGenerator.get();
        boolean locked = false;

        int count = 0;
        while (!locked && count < MAX_LOCK_ATTEMPT) {
            count++;

            try {
                attemptLogin(logSession, true, pin);
                // Reaching this line means login and logout both succeeded; throwing sends control
                // to the branch that draws another PIN.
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
     * Maps the error of a failed login to a decision: true stops the loop as locked, false tries
     * again. On attempt MAX_LOCK_ATTEMPT the error is rethrown before classification, even if it
     * reports a locked PIN, so with 32 the 32nd failure always throws.
     */
    private boolean handleLockAttempt(final TokenException e, int attemptNum) throws TokenException {
        LOGGER.debug("PKCS11 error while lock attempt", e);

        // On last attempt, stop.
        if (attemptNum == MAX_LOCK_ATTEMPT) {
            throw e;
        }

        switch (PKCS11Message.getErrorMessage(e)) {
        case LOCKED_PIN:
            // Stop
            return true;
        case WRONG_PIN:
            // Continue
            return false;
        // These errors end the lock by rethrowing the original exception; any message not listed
        // continues like a wrong PIN.
        case INVALID_PIN:
        case PIN_LEN_RANGE:
        case UNKNOWN_ERROR:
            throw e;
        default:
            return false;
        }
    }
}
