/*
 * Produces a PAdES baseline-B signature of a document with a key held on a PKCS#11 token, through
 * the injected SignatureService. sign reads the document, then walks the token's valid signing
 * certificates. For each certificate it finds an issuer chain built from the configured trust
 * store, keeps the certificates that have CRLs, and tries to sign with each in turn until one
 * succeeds. signDocument turns a per-certificate SignatureException into an empty result so the
 * next candidate is tried, and sign throws only when none works. The sign(X509Certificate)
 * predicate checks a signature against a public key and links both intermediates to roots and
 * holders to chains.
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
import com.ixlalor.certeurope.trustedkeymanager.configuration.TrustedKeyManagerProperties;
import com.ixlalor.certeurope.trustedkeymanager.service.RenewalService;
import com.ixlalor.certeurope.trustedkeymanager.util.KeyStoreLoader;
import com.ixlalor.certeurope.trustedkeymanager.util.SignatureUtil;
import com.ixlalor.certeurope.trustedkeymanager.util.TokenVerifier;
import com.ixlalor.certeurope.trustedkeymanager.util.certificate.CertUtil;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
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

/**
 * Implementation of {@link RenewalService} based on CertSignCenter library.
 */
@Component(StdRenewalService.STD_RENEWAL_SERVICE)
public class StdRenewalService implements RenewalService {

    public static final String STD_RENEWAL_SERVICE = "stdRenewalService";

    /**
     * Digest algorithm name passed into every signature request.
     */
    public static final String SHA_256 = "SHA256";

    /**
     * Appended to the error logged when one certificate fails, because another candidate may still
     * be tried.
     */
    public static final String ERROR_MSG_TRY_NEXT = "Try with next eligible certificate if available.";

    private static final Logger LOGGER = LoggerFactory.getLogger(StdRenewalService.class);

    @Autowired
    private TrustedKeyManagerProperties properties;

    @Autowired
    private SignatureService signatureService;

    /**
     * Streams are lazy, so certificates are tried one at a time and findFirst stops at the first
     * successful signature; later candidates are never used. If there are no candidates or every
     * attempt fails, an IllegalStateException is thrown. Checked exceptions can come from reading
     * the input or loading the trust store.
     */
    @Override
    public Document sign(final InputStream documentToSignStream, final String documentName, final IAIKPkcs11 provider,
            final KeyStore tokenKeyStore) throws Exception {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("----- Signature - BEGIN");
            LOGGER.debug("- Document name: {}", documentName);
            LOGGER.debug("- Provider name: {}", provider.getName());
        }
        // The whole input is read into memory once, so every signing attempt reuses the same
        // bytes.
        final byte[] content = IOUtils.toByteArray(documentToSignStream);
        final Document documentToSign = Document.newBuilder().content(content).name(documentName).build();

        return getSignatureCertificateStream(tokenKeyStore)
                .map(signatureCertificate -> signDocument(documentToSign, signatureCertificate, provider))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("Document cannot be signed"));
    }

    private Stream<SignatureCertificate> getSignatureCertificateStream(KeyStore tokenKeyStore) throws IOException,
            KeyStoreException, CertificateException, NoSuchAlgorithmException {
        // The trust store is reloaded from the configured path and password on every call.
        KeyStore caKeyStore = KeyStoreLoader.load(properties.getTokenTrustStorePath(),
                properties.getTokenTrustStorePassword());

        // Token certificates must pass the validity and signing-capability checks before a chain
        // is looked up. A certificate with no matching chain yields nothing, and one whose CRL set
        // is empty is dropped by the last filter.
        return SignatureUtil.certificateWithAliasStreamOf(tokenKeyStore)
                .filter(SignatureUtil.CertificateWithAlias::isValid)
                .filter(SignatureUtil.CertificateWithAlias::canSign)
                .flatMap(getSignatureCertificate(getRootIntermediateLists(caKeyStore)))
                .filter(signatureCertificate -> !signatureCertificate.getCrls().isEmpty());
    }

    /**
     * Builds candidate issuer chains, with the direct issuer first. For example, a store holding
     * intermediate I1 issued by root R, intermediate I2 whose root is absent, and R itself gives
     * [[I1, R], [I2], [R]]. Intermediates come before roots, and an intermediate is paired only
     * with the first root that verifies it.
     */
    private List<List<X509Certificate>> getRootIntermediateLists(KeyStore caKeyStore)
            throws KeyStoreException {
        final Map<Boolean, List<X509Certificate>> certificateByRoot = TokenVerifier.certificateStreamOf(caKeyStore)
                .collect(Collectors.partitioningBy(SignatureUtil::isRoot));
        // partitioningBy always yields both keys, so neither list is null even when the store has
        // no roots or no intermediates.
        final List<X509Certificate> intermediateCertificates = certificateByRoot.get(false);
        final List<X509Certificate> rootCertificates = certificateByRoot.get(true);

        return Stream.concat(intermediateCertificates
                .stream()
                .map(intermediate -> rootCertificates.stream()
                        .filter(sign(intermediate))
                        .findFirst()
                        .map(rootCertificate -> Arrays.asList(intermediate, rootCertificate))
                        .orElseGet(() -> Collections.singletonList(intermediate))),
                // a root CA may issue the holder's certificate itself
                rootCertificates.stream().map(Collections::singletonList))
                .collect(Collectors.toList());
    }

    /**
     * Returns a function for flatMap. Each token certificate maps to a one-element stream holding
     * the first chain whose head's public key verifies it, or to an empty stream if no chain does.
     * Every chain built by getRootIntermediateLists has at least one element, so get(0) never
     * meets an empty list.
     */
    private Function<SignatureUtil.CertificateWithAlias, Stream<? extends SignatureCertificate>> getSignatureCertificate(
            final List<List<X509Certificate>> rootIntermediateList) {
        return certificateWithAlias -> rootIntermediateList
                .stream()
                .filter(chain -> sign(certificateWithAlias.getCertificate()).test(chain.get(0)))
                .findFirst()
                .map(chain -> SignatureCertificate.of(certificateWithAlias.getAlias(),
                        certificateWithAlias.getCertificate(),
                        chain))
                .map(Stream::of)
                .orElseGet(() -> {
                    final X509Certificate x509Cert = certificateWithAlias.getCertificate();

                    // An unmatched holder is only logged as a warning and skipped, so the other
                    // certificates can still be tried.
                    LOGGER.warn("Certificate {} (issuerDN={}) does not match any trusted issuer",
                            x509Cert.getSubjectDN(),
                            x509Cert.getIssuerDN());

                    return Stream.empty();
                });
    }

    /**
     * Signs the given document using the signature certificate corresponding to the given alias.
     * 
     * @param documentToSign The document to sign.
     * @param signatureCertificate The signature certificate to use for sign.
     * @param provider The provider used to get access to the user token.
     * @return The {@link Document} signed or an empty {@link Optional} if an {@link SignatureException} occurs. In this
     *         case, it is possible to try again with another alias.
     */
    public Optional<Document> signDocument(final Document documentToSign,
            final SignatureCertificate signatureCertificate,
            final IAIKPkcs11 provider) {
        try {
            // The key alias selects which private key on the token performs the signature.
            final SignerTokenParameter signerTokenParams = SignerTokenParameter.newBuilder()
                    .keyAlias(signatureCertificate.getAlias()).build();

            final TrustStoreParameters trustStoreParams = TrustStoreParameters.newBuilder()
                    .certificateList(signatureCertificate.getChain()).build();

            // The chain given here holds only issuer certificates from the trust store, not the
            // signer's own certificate. The same list also forms the trust store parameters, while
            // the CRLs come from the signer's certificate.
            final SignatureGenerationRequest request = SignatureGenerationRequest.newBuilder()
                    .signatureType(SignatureType.PAdES_BASELINE_B)
                    .documentType(DocumentType.INLINE)
                    .documentToSign(documentToSign)
                    .certificateChain(signatureCertificate.getChain().toArray(new X509Certificate[0]))
                    .digestAlgorithmName(SHA_256)
                    .trustStoreParameters(trustStoreParams)
                    .signerTokenParameter(signerTokenParams)
                    .x509CRLs(signatureCertificate.getCrls())
                    .build();

            final SignatureTokenConnectionObject signatureTokenConnectionObject = SignatureTokenConnectionObject
                    .newBuilder()
                    .pkcs11ProviderObject(new PKCS11ProviderObject(provider))
                    .build();

            // A null result from the service becomes an empty Optional and is treated like a
            // failure, so sign moves on to the next certificate.
            return Optional.ofNullable(signatureService.signDocument(request, signatureTokenConnectionObject));

        } catch (final SignatureException e) {
            LOGGER.error(String.format("Couldn't sign with certificate {%s}. %s", signatureCertificate.getAlias(),
                    ERROR_MSG_TRY_NEXT), e);
            return Optional.empty();
        }
    }

    /**
     * Return a predicate that will filter certificates (the intermediate CA certificate in first argument) that have
     * been sign by the issuer (the CA certificate have been sign via its private key).
     * 
     * @param intermediate The (intermediate) certificate to check if it has been signed by the issuer.
     * @return the predicate that will check if the intermediate certificate was sign by an issuer (root CA).
     */
    public Predicate<X509Certificate> sign(final X509Certificate intermediate) {
        // The predicate's argument is the candidate issuer. verify throws when the signature does
        // not match that issuer's public key, and any exception, including an unsupported
        // algorithm, counts as not signed.
        return rootCa -> {
            try {
                intermediate.verify(rootCa.getPublicKey());
                return true;
            } catch (final Exception e) {
                return false;
            }
        };
    }

    /**
     * Class that contains information about the signature certificate and the corresponding chain.
     */
    static class SignatureCertificate {
        /**
         * Token alias of the private key to sign with.
         */
        private String alias;
        /**
         * Issuer chain, head first; the head is the certificate whose public key verified the
         * holder.
         */
        private List<X509Certificate> chain;
        /**
         * CRLs obtained from the holder certificate; an empty set removes this candidate in
         * getSignatureCertificateStream.
         */
        private Set<X509CRL> crls;

        private SignatureCertificate(final String alias, final List<X509Certificate> chain,
                final Set<X509CRL> crls) {
            this.alias = alias;
            this.chain = chain;
            this.crls = crls;
        }

        /**
         * Only the alias, chain and CRLs are kept. The holder certificate itself is used here just
         * to fetch its CRLs.
         */
        public static SignatureCertificate of(final String alias, final X509Certificate cert, final List<X509Certificate> chain) {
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
