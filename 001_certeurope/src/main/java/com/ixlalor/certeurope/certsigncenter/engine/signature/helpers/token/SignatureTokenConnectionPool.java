/*
 * Opens DSS signature tokens on first request and keeps each one in a concurrent map keyed by its
 * SignerTokenParameter, so later get calls with an equal parameter return the same open
 * connection. get hands a missing key to open through computeIfAbsent. open either builds a
 * Pkcs11SignatureToken directly or asks EuropaDssHelperUtils for a PKCS#12 token.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature.helpers.token;

import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.signer.SignerTokenParameter;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.signer.token.PKCS11TokenParameter;
import com.ixlalor.certeurope.certsigncenter.engine.signature.helpers.EuropaDssHelperUtils;

import eu.europa.esig.dss.token.Pkcs11SignatureToken;
import eu.europa.esig.dss.token.SignatureTokenConnection;

import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Opens the signature token that a {@link SignerTokenParameter} names (PKCS#11 module + slot + PIN, or PKCS#12 file
 * + password) once, and gives the same connection for the same parameters afterwards.
 */
@Component
public class SignatureTokenConnectionPool {

    private static final Logger LOGGER = LoggerFactory.getLogger(SignatureTokenConnectionPool.class);

    /**
     * Keys are matched through SignerTokenParameter's equals and hashCode. This class adds entries
     * but neither removes nor closes them.
     */
    private final Map<SignerTokenParameter, SignatureTokenConnection> connections = new ConcurrentHashMap<>();

    @Autowired
    private EuropaDssHelperUtils europaDssHelperUtils;

    public SignatureTokenConnection get(SignerTokenParameter signerTokenParameter) {
        // computeIfAbsent runs open at most once per key, even under concurrent calls. If open
        // throws, nothing is stored and the next call for that key tries again.
        return connections.computeIfAbsent(signerTokenParameter, this::open);
    }

    private SignatureTokenConnection open(SignerTokenParameter signerTokenParameter) {
        LOGGER.debug("open a {} signature token", signerTokenParameter.getSignatureTokenType());
        switch (signerTokenParameter.getSignatureTokenType()) {
            case PKCS11:
                PKCS11TokenParameter pkcs11 = signerTokenParameter.getPkcs11TokenParameter();
                // Integer.parseInt throws NumberFormatException for a non-numeric slot id such as
                // "slot0", and that exception propagates out of get.
                return new Pkcs11SignatureToken(pkcs11.getPkcs11NativeModule(),
                        new KeyStore.PasswordProtection(pkcs11.getUserPin().toCharArray()),
                        Integer.parseInt(pkcs11.getSlotId()));
            case PKCS12:
                return europaDssHelperUtils.getPkcs12SignatureToken(signerTokenParameter.getPkcs12TokenParameter());
            default:
                // Reached only by a token type other than PKCS11 and PKCS12.
                throw new IllegalArgumentException("Unknown signature token type: " + signerTokenParameter.getSignatureTokenType());
        }
    }
}
