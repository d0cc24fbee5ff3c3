/*
 * Declares the operations a PKCS#11 token in a slot offers: PIN changes and unlocking,
 * prepersonalization, key pair generation, certificate listing and insertion, object search,
 * creation and removal, login and logout, and reading or setting personalization, identity and
 * activation. It also extends a PIN policy provider. Many methods take a PIN as a parameter, and
 * executeLoggedAction runs a caller-supplied function against a Session, passing which login to
 * use and its PIN.
 */
package com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token;

import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.pinpolicy.IPinPolicyProvider;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.template.ECTemplateGenerator;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.template.KeyRole;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.template.RSATemplateGenerator;
import com.ixlalor.certeurope.framework.crypto.utils.KeyAlgorithm;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.objects.KeyPair;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

public interface IPKCS11Token extends IPinPolicyProvider {

    /**
     * Identifies the PKCS#11 slot this token sits in, as a long.
     */
    long getSlotId();

    String getDefaultSOPIN();

    String getDefaultSignPUK();

    String getDefaultUserPin();

    String getDefaultUserSignPin();

    void changeUserPin(final String oldUserPin, final String newUserPin)
            throws TokenException;

    void unlockUserPin(final String soPin, final String newUserPin)
            throws TokenException;

    void prepersonalize(PKCS11TokenPrepersonalizationParams prepersoParams) throws TokenException;

    void unload() throws TokenException;

    /**
     * The key role comes from the same template package as the RSA and EC template generators
     * returned below.
     */
    KeyPair generateKeyPair(final KeyAlgorithm keyAlgorithm,
            final KeyRole role) throws TokenException;

    RSATemplateGenerator getRSATemplateGenerator();

    ECTemplateGenerator getECTemplateGenerator();

    List<X509Certificate> listCertificates() throws TokenException,
            CertificateException;

    TokenInfo getTokenInfo() throws TokenException;

    /**
     * The returned byte array has the same type as the publicKeyId argument that insertCertificate
     * takes.
     */
    byte[] findPublicKeyId(X509Certificate x509certificate, String userPin)
            throws TokenException;

    void insertCertificate(X509Certificate x509cert, byte[] publicKeyId)
            throws IOException, CertificateEncodingException, TokenException;

    /**
     * Searches with a PKCS#11 object template; the PIN is an Optional, so callers may call it
     * without giving one.
     */
    List<iaik.pkcs.pkcs11.objects.Object> findObject(iaik.pkcs.pkcs11.objects.Object template,
            Optional<String> userPIN) throws TokenException;

    <T> T executeLoggedAction(
            Function<Session, T> action, boolean userLogin, String pin)
                    throws TokenException;

    void attemptLogin(boolean userLogin, String pin) throws TokenException;

    boolean isUserPINLocked();

    void logout() throws TokenException;

    void setPersonalized(String pin) throws TokenException;

    void setIdentity(String pin, String id) throws TokenException;

    /**
     * Besides TokenException, this can throw UnknownTokenException, which is nested in
     * PKCS11Token.
     */
    boolean isActivated() throws TokenException,
            PKCS11Token.UnknownTokenException;

    void setAsActivated(String pin) throws TokenException;

    void createObject(String pin, GenericTemplate dataTemplate) throws TokenException;

    void destroyOOObjects(String pin) throws TokenException;

    /**
     * Returns an Optional, so a token may have no identity to report.
     */
    Optional<String> getIdentity()
            throws TokenException, PKCS11Token.UnknownTokenException;

    void lockUserPIN() throws TokenException;
}
