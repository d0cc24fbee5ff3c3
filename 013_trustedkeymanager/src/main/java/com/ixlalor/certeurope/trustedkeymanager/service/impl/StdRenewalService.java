/*
 * Signs a document read from a stream as a PAdES baseline B signature using keys on a PKCS#11
 * token. Candidate signer certificates come from the token keystore. Only valid, signing-capable
 * ones are kept, and each is matched to an issuer chain built from a CA trust store and kept only
 * if it carries at least one CRL. Candidates are tried one at a time through the injected
 * signature service. The stream is lazy, so the first success is returned and later candidates are
 * never attempted.
 */
package com.ixlalor.certeurope.trustedkeymanager.service.impl;

import com.ixlalor.certeurope.certsigncenter.engine.signature.data.enumeration.DocumentType;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.enumeration.SignatureType;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.Document;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.TrustStoreParameters;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.signer.SignerTokenParameter;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.request.SignatureGenerationRequest;
import com.ixlalor.certeurope.certsigncenter.engine.signature.exceptions.SignatureException;
import com.ixlalor.certeurope.certsigncenter.engine.signature.helpers.token.PKCS11ProviderObject;
import com.ixlalor.certeurope.certsigncenter.engine.signature.helpers.token.SignatureTokenConnectionObject;
import com.ixlalor.certeurope.certsigncenter.engine.signature.services.SignatureService;
import com.ixlalor.certeurope.framework.client.utils.KeyStoreUtil;
import com.ixlalor.certeurope.trustedkeymanager.configuration.TrustedKeyManagerProperties;
import com.ixlalor.certeurope.trustedkeymanager.service.RenewalService;
import com.ixlalor.certeurope.trustedkeymanager.util.SignatureUtil;
import com.ixlalor.certeurope.trustedkeymanager.util.TokenVerifier;
import com.ixlalor.certeurope.trustedkeymanager.util.certificate.CertUtil;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component(StdRenewalService.STD_RENEWAL_SERVICE)
public class StdRenewalService implements RenewalService {
    public static final String STD_RENEWAL_SERVICE = "stdRenewalService";

    public static final String SHA_256 = "SHA256";

    /**
     * Appended to the error log when one certificate fails, because sign() then moves on to the
     * next candidate.
     */
    public static final String ERROR_MSG_TRY_NEXT = "Try with next eligible certificate if available.";

    private final static Logger LOGGER = LoggerFactory.getLogger(StdRenewalService.class);

    /**
     * Supplies the CA trust store path and password used to build issuer chains.
     */
    @Autowired
    private TrustedKeyManagerProperties properties;

    @Autowired
    private SignatureService signatureService;

    @Override
    public Document sign(InputStream documentToSignStream, String documentName, IAIKPkcs11 provider,
                         KeyStore tokenKeyStore) throws Exception {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("----- Signature - BEGIN");

            LOGGER.debug("- Document name: {}", documentName);
            LOGGER.debug("- Provider name: {}", provider.getName());
        }

        // The stream can be consumed only once, but the same Document may be offered to several
        // certificates, so the content is read fully into memory first.
        byte[] content = IOUtils.toByteArray(documentToSignStream);
        Document documentToSign = Document.newBuilder().content(content).name(documentName).build();
        // findFirst stops at the first present Optional: with three candidates where the first
        // fails and the second succeeds, the third is never tried. If there are no candidates or
        // none succeeds, an IllegalStateException is thrown.
        return getSignatureCertificateStream(tokenKeyStore)
                .map(signatureCertificate -> signDocument(documentToSign, signatureCertificate, provider))
                .filter(Optional::isPresent).map(Optional::get).findFirst()
                .orElseThrow(() -> new IllegalStateException("Document cannot be signed"));
    }

    /**
     * Returns a stream of all suitable signature certificates as follows :
     * 1. trust store <i>tokenKeyStore</i>
     * 2. all valid certificates
     * 3. that can <i>sign</i> an electronic signature
     * 4. whose issuer is in the CA trust store
     * 5. that have at least one CRL
     */
    private Stream<SignatureCertificate> getSignatureCertificateStream(KeyStore tokenKeyStore)
            throws FileNotFoundException, KeyStoreException {
        KeyStore caKeyStore;
        // The classpath lookup is tried first, and any exception falls back to treating the same
        // path as a file. Exceptions from the file load propagate to the caller.
        try {
            caKeyStore = KeyStoreUtil.buildKeyStoreFromClasspath(getClass(), properties.getTokenTrustStorePath(),
                    properties.getTokenTrustStorePassword());
        } catch (Exception e) {
            caKeyStore =
                    KeyStoreUtil.buildKeyStoreFromFile(new File(properties.getTokenTrustStorePath()), properties.getTokenTrustStorePassword());
        }

        // getRootIntermediateLists is evaluated once, when the flatMap argument is built, so all
        // candidates share the same chain lists. The final filter drops certificates for which no
        // CRL was found.
        return SignatureUtil.certificateWithAliasStreamOf(tokenKeyStore)
                // Valid and can sign
                .filter(SignatureUtil.CertificateWithAlias::isValid)
                .filter(SignatureUtil.CertificateWithAlias::canSign)
                // For each, generate SignatureCertificate with fully populated CRL
                .flatMap(getSignatureCertificate(getRootIntermediateLists(caKeyStore)))
                .filter(signatureCertificate -> !signatureCertificate.getCrls().isEmpty());
    }

    /**
     * Pairs intermediate cert with root cert
     */
    private List<List<X509Certificate>> getRootIntermediateLists(KeyStore caKeyStore) throws KeyStoreException {
        // partitioningBy always fills both the true and false keys, so neither get below returns
        // null, even when the store holds no roots.
        Map<Boolean, List<X509Certificate>> certificateByRoot =
                TokenVerifier.certificateStreamOf(caKeyStore).collect(Collectors.partitioningBy(SignatureUtil::isRoot));
        List<X509Certificate> intermediateCertificates = certificateByRoot.get(false);
        List<X509Certificate> rootCertificates = certificateByRoot.get(true);
        // Each non-root certificate becomes [intermediate, root] if some root's key verifies it,
        // with the first such root winning; otherwise it becomes [intermediate] alone. Example: a
        // store with I1 signed by R1 and an unmatched I2 gives [[I1, R1], [I2]].
        return intermediateCertificates.stream()
                .map(intermediate -> rootCertificates.stream().filter(sign(intermediate)).findFirst()
                        .map(rootCertificate -> Arrays.asList(intermediate, rootCertificate))
                        .orElseGet(() -> Collections.singletonList(intermediate))).collect(Collectors.toList());
    }

    private Function<SignatureUtil.CertificateWithAlias, Stream<? extends SignatureCertificate>> getSignatureCertificate(List<List<X509Certificate>> rootIntermediateList) {
        // Only non-root certificates head the chains, so a token certificate matches only when
        // some intermediate's key verifies it. The stored chain holds the issuers but not the
        // signer certificate itself. An unmatched certificate yields an empty stream, which
        // flatMap drops after the warning.
        return certificateWithAlias -> rootIntermediateList.stream()
                .filter(chain -> sign(certificateWithAlias.getCertificate()).test(chain.get(0)))
                .findFirst()
                .map(chain -> SignatureCertificate.of(certificateWithAlias.getAlias(), certificateWithAlias.getCertificate(), chain))
                .map(Stream::of)
                .orElseGet(() -> {
                    X509Certificate x509Cert = certificateWithAlias.getCertificate();
                    LOGGER.warn("Certificate {} (issuerDN={}) does not match any trusted issuer", x509Cert.getSubjectDN(), x509Cert.getIssuerDN());
                    return Stream.empty();
                });
    }

    /**
     * The token alias selects the private key, and the same issuer chain serves both as trust
     * store content and as the request's certificate chain. A SignatureException or a null result
     * from the service gives an empty Optional so the caller tries the next candidate. Other
     * runtime exceptions propagate and end sign().
     */
    public Optional<Document> signDocument(Document documentToSign, final SignatureCertificate signatureCertificate,
                                           IAIKPkcs11 provider) {
        try {
            // Signer token param alias
            SignerTokenParameter signerTokenParams =
                    SignerTokenParameter.newBuilder().keyAlias(signatureCertificate.getAlias()).build();

            // TrustStore params
            TrustStoreParameters trustStoreParams =
                    TrustStoreParameters.newBuilder().certificateList(signatureCertificate.getChain()).build();

            // build request
            SignatureGenerationRequest request =
                    SignatureGenerationRequest.newBuilder().signatureType(SignatureType.PAdES_BASELINE_B)
                            .documentType(DocumentType.INLINE)
                            .documentToSign(documentToSign)
                            .certificateChain(signatureCertificate.getChain().toArray(new X509Certificate[0]))
                            .digestAlgorithmName(SHA_256)
                            .trustStoreParameters(trustStoreParams)
                            .signerTokenParameter(signerTokenParams)
                            .x509CRLs(signatureCertificate.getCrls()).build();

            // token param
            SignatureTokenConnectionObject signatureTokenConnectionObject =
                    SignatureTokenConnectionObject.newBuilder().pkcs11ProviderObject(new PKCS11ProviderObject(provider))
                            .build();

            // call cert sign center
            return Optional.ofNullable(signatureService.signDocument(request, signatureTokenConnectionObject));
        } catch (SignatureException e) {
            // Logs the failure with its cause before returning empty, so the reason each
            // certificate was skipped stays visible.
            LOGGER.error(String.format("Couldn't sign with certificate {%s}. %s", signatureCertificate.getAlias(), ERROR_MSG_TRY_NEXT), e);
            return Optional.empty();
        }
    }

    /**
     * @return predicate representing whether the root ca signed the given {@code intermediate}
     */
    public Predicate<X509Certificate> sign(X509Certificate intermediate) {
        // The predicate is true when the argument's public key verifies the certificate captured
        // here. Any exception, such as a wrong key or an unsupported algorithm, counts as false.
        // It is used both for pairing intermediates with roots and for matching signer
        // certificates with intermediates.
        return rootCa -> {
            try {
                intermediate.verify(rootCa.getPublicKey());
                return true;
            } catch (Exception e) {
                return false;
            }
        };
    }

    /**
     * Holds what one signing attempt needs. Its fields are set only by the constructor, and there
     * are no setters.
     */
    static class SignatureCertificate {
        private String alias;
        private List<X509Certificate> chain;
        private Set<X509CRL> crls;

        private SignatureCertificate(String alias, List<X509Certificate> chain, Set<X509CRL> crls) {
            this.alias = alias;
            this.chain = chain;
            this.crls = crls;
        }

        /**
         * CRLs are taken from the signer certificate, not from the chain. Candidates whose set is
         * empty are filtered out in getSignatureCertificateStream.
         */
        public static SignatureCertificate of(String alias, X509Certificate cert, List<X509Certificate> chain) {
            return new SignatureCertificate(alias, chain, CertUtil.getCRLs(cert));
        }

        public String getAlias() {
            return alias;
        }

        public List<X509Certificate> getChain() {
            return chain;
        }

        public Set<X509CRL> getCrls() {
            return crls;
        }
    }
}
