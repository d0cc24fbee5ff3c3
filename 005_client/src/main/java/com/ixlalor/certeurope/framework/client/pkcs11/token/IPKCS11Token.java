/*
 * Declares what callers can do with the PKCS#11 token in one slot: PIN management and login, key
 * pair generation from RSA or EC templates, certificate listing and insertion, object search, and
 * reading or writing token state such as personalization, identity and activation. The manager
 * service obtains instances from the module by slot id. It also inherits the PIN policy contract
 * of IPinPolicyProvider.
 */
package com.ixlalor.certeurope.framework.client.pkcs11.token;

import com.ixlalor.certeurope.framework.client.pkcs11.token.pinpolicy.IPinPolicyProvider;
import com.ixlalor.certeurope.framework.client.pkcs11.token.template.ECTemplateGenerator;
import com.ixlalor.certeurope.framework.client.pkcs11.token.template.KeyRole;
import com.ixlalor.certeurope.framework.client.pkcs11.token.template.RSATemplateGenerator;
import com.ixlalor.certeurope.framework.crypto.utils.KeyAlgorithm;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.objects.KeyPair;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

/**
 * Common interface for PKCS11 tokens
 *
 */
public interface IPKCS11Token extends IPinPolicyProvider {

    /**
     * The slot number of the token, the same kind of long that the manager passes to the module's
     * getToken.
     */
    long getSlotId();

    String getDefaultSOPIN();

    String getDefaultSignPUK();

    String getDefaultUserPin();

    String getDefaultUserSignPin();

    /**
     * Needs the current user PIN; unlockUserPin instead takes the PUK to set a new user PIN.
     */
    void changeUserPin(String originalPin, String desiredPin) throws TokenException;

    void unlockUserPin(String puk, String desiredPin) throws TokenException;

    void prepersonalize(PKCS11TokenPrepersonalizationParams parameters) throws TokenException;

    void unload() throws TokenException;

    KeyPair generateKeyPair(KeyAlgorithm keyAlgorithm, KeyRole keyRole) throws TokenException;

    RSATemplateGenerator getRSATemplateGenerator();

    ECTemplateGenerator getECTemplateGenerator();

    List<X509Certificate> listCertificates() throws TokenException, CertificateException;

    TokenInfo getTokenInfo() throws TokenException;

    /**
     * Retrieves a public key id in the token from a label or a public key digest.
     * 
     * @param cert
     * @param userPin
     * @return the public key id
     * @throws TokenException
     */
    byte[] findPublicKeyId(X509Certificate cert, String userPin) throws TokenException;

    /**
     * Inserts a certificate into the token.
     *
     * @param certificate
     * @param publicKeyId
     * @throws IOException
     * @throws CertificateEncodingException
     * @throws TokenException
     */
    void insertCertificate(X509Certificate certificate, byte[] publicKeyId)
            throws IOException, CertificateEncodingException, TokenException;

    /**
     * Matches token objects against an IAIK object template, with an optional password for login.
     * The result is a list, so there may be no match or several.
     */
    List<iaik.pkcs.pkcs11.objects.Object> findObject(iaik.pkcs.pkcs11.objects.Object template,
            Optional<String> loginPassword) throws TokenException;

    <T> T executeLoggedAction(Function<Session, T> action, boolean loginAsSO, String loginPassword) throws TokenException;

    /**
     * The flag selects login as security officer instead of as normal user.
     */
    void attemptLogin(boolean asSecurityOfficer, String pin) throws TokenException;

    boolean isUserPINLocked();

    void logout() throws TokenException;

    void setPersonalized(String pin) throws TokenException;

    void setIdentity(String pin, String id) throws TokenException;

    /**
     * Activation and identity reads can fail with PKCS11Token.UnknownTokenException as well as
     * with TokenException.
     */
    boolean isActivated() throws TokenException, PKCS11Token.UnknownTokenException;

    void setAsActivated(String pin) throws TokenException;

    /**
     * An empty Optional is allowed here, so callers must handle a token that reports no identity.
     */
    Optional<String> getIdentity() throws TokenException, PKCS11Token.UnknownTokenException;

    void lockUserPIN() throws TokenException;
}
