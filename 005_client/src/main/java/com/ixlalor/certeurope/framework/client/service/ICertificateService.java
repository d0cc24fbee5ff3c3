package com.ixlalor.certeurope.framework.client.service;

import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.IPKCS11Token;

import iaik.pkcs.pkcs11.TokenException;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Optional;

public interface ICertificateService {

    /**
     * List all certificate from token
     * @param token physical smartcard
     * @return List of certificate
     * @throws CertificateException
     * @throws TokenException
     */
    List<X509Certificate> listCertificate(IPKCS11Token token) throws CertificateException, TokenException;

    /**
     * Get certificate for authentication
     * @param token physical smartcard
     * @return the ceritficate for authentification (empty if not found)
     * @throws CertificateException
     * @throws TokenException
     */
    Optional<X509Certificate> getAuthenticationCertificate(IPKCS11Token token)  throws CertificateException, TokenException;

}
