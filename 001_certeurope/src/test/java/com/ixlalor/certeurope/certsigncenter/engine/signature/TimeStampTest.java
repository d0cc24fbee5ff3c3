/*
 * Runs one local TSA server for the whole class and trusts its CA next to the test CA. crls()
 * fetches that CA's CRL from the server, so both chains have revocation data. Tests sign T and LTA
 * levels through the RFC 3161 client over TCP (a "host:port" URL) and over HTTP, and through the
 * provider that first gets an access token. They also check fallback across an ordered set when
 * the first TSA refuses connections, and that the client closes a connection that never answers.
 * assertStamped requires the requested level, TOTAL_PASSED and one passed signature timestamp
 * signed by the TSA's certificate.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlalor.certeurope.certsigncenter.engine.signature.data.enumeration.SignaturePackagingType;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.enumeration.SignatureType;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.Document;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.TrustStoreParameters;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.request.SignatureVerificationRequest;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.response.SignatureVerificationResponse;
import com.ixlalor.certeurope.certsigncenter.engine.signature.exceptions.DSSExternalResourceException;
import com.ixlalor.certeurope.certsigncenter.engine.signature.timestamp.cryptomathic.CryptomathicTSPSource;
import com.ixlalor.certeurope.certsigncenter.engine.signature.timestamp.param.TSPProvider;
import com.ixlalor.certeurope.certsigncenter.engine.signature.timestamp.param.TimeStampParameters;

import eu.europa.esig.dss.diagnostic.SignatureWrapper;
import eu.europa.esig.dss.diagnostic.TimestampWrapper;
import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.Indication;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.enumerations.TimestampType;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.tsa.TsaServer;

/**
 * Time-stamped signatures (T, LTA) through the engine's TSA clients against the TSA stand-in.
 */
class TimeStampTest extends EngineTestBase {

    private static final byte[] XML = "<?xml version=\"1.0\"?><contract>time-stamped</contract>".getBytes(StandardCharsets.UTF_8);

    private static TsaServer tsa;
    private static TrustStoreParameters trust;

    @BeforeAll
    static void startTsa() throws Exception {
        // The two strings are the credentials the access-token test sends as client id and secret.
        tsa = new TsaServer(0, 0, "engine-client", "engine-secret");
        // Without the TSA's CA as a trust anchor the timestamp's chain could not be validated, and
        // TOTAL_PASSED would fail.
        trust = TrustStoreParameters.newBuilder().certificateList(List.of(CA, tsa.getCaCertificate())).build();
    }

    @AfterAll
    static void stopTsa() throws Exception {
        tsa.close();
    }

    @Test
    void padesAndXadesTStampedByCryptomathicOverTcp() throws Exception {
        // A URL with no scheme, just host and port, selects the TCP transport.
        Document pades = sign(SignatureType.PAdES_BASELINE_T, SignaturePackagingType.ENVELOPED, "contract.pdf", pdf(1), cryptomathic("127.0.0.1:" + tsa.getTcpPort()));
        Document xades = sign(SignatureType.XAdES_BASELINE_T, SignaturePackagingType.ENVELOPED, "contract.xml", XML, cryptomathic("127.0.0.1:" + tsa.getTcpPort()));

        assertStamped(pades, SignatureLevel.PAdES_BASELINE_T);
        assertStamped(xades, SignatureLevel.XAdES_BASELINE_T);
    }

    @Test
    void cadesTStampedByInfoCertWithAnAccessToken() throws Exception {
        // Token endpoint and timestamp URL are on the same local server; the 5000 ms timeout
        // applies to these calls.
        TimeStampParameters infoCert = TimeStampParameters.newBuilder().provider(TSPProvider.INFOCERT)
                .url(tsa.getHttpUrl() + TsaServer.INFOCERT_PATH).tokenEndpoint(tsa.getHttpUrl() + TsaServer.TOKEN_PATH)
                .clientId("engine-client").clientSecret("engine-secret").timeout(5000).build();

        Document cades = sign(SignatureType.CAdES_BASELINE_T, SignaturePackagingType.ENVELOPING, "contract.txt", XML, infoCert);

        assertStamped(cades, SignatureLevel.CAdES_BASELINE_T);
    }

    @Test
    void fallsBackToTheNextTsaWhenThePrimaryIsDown() throws Exception {
        // Binding port 0 and closing the socket right away leaves a free port with no listener, so
        // the first TSA's connection is refused.
        int deadPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        // The second entry, an HTTP URL, has to serve the timestamp; the set keeps this order.
        Document pades = sign(SignatureType.PAdES_BASELINE_T, SignaturePackagingType.ENVELOPED, "contract.pdf", pdf(1),
                cryptomathic("127.0.0.1:" + deadPort), cryptomathic(tsa.getHttpUrl() + TsaServer.TSA_PATH));

        assertStamped(pades, SignatureLevel.PAdES_BASELINE_T);
    }

    @Test
    void padesLtaWithTheRevocationDataOfBothCas() throws Exception {
        // LTA adds validation data for the TSA's chain as well, which is why sign() passes both
        // CRLs.
        Document pades = sign(SignatureType.PAdES_BASELINE_LTA, SignaturePackagingType.ENVELOPED, "contract.pdf", pdf(1),
                cryptomathic("127.0.0.1:" + tsa.getTcpPort()));

        assertStamped(pades, SignatureLevel.PAdES_BASELINE_LTA);
    }

    @Test
    void closesTheConnectionToATsaThatAnswersNothing() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            // The server accepts, shuts down its output at once so the client reads end-of-stream
            // with no response, and reads whatever the client sends until the client closes.
            CompletableFuture<byte[]> requestUntilClosed = CompletableFuture.supplyAsync(() -> {
                try (Socket connection = server.accept()) {
                    connection.shutdownOutput();
                    connection.setSoTimeout(3000); // the client's close ends the request
                    return connection.getInputStream().readAllBytes();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            // Built directly, outside Spring, from host and port; setTimeouts(5000, 5000) bounds
            // the client's waits.
            CryptomathicTSPSource source = new CryptomathicTSPSource("127.0.0.1", server.getLocalPort());
            source.setTimeouts(5000, 5000);

            // 32 bytes is the length of a SHA-256 digest; an empty answer must surface as
            // DSSExternalResourceException.
            assertThrows(DSSExternalResourceException.class, () -> source.getTimeStampResponse(DigestAlgorithm.SHA256, new byte[32]));
            // get() returns only after readAllBytes reaches end-of-stream, that is after the
            // client closed within the 3-second read timeout; the non-empty result shows a request
            // was sent first.
            assertTrue(requestUntilClosed.get().length > 0);
        }
    }

    /**
     * No timeout or credentials are set, only the provider and URL.
     */
    private static TimeStampParameters cryptomathic(String url) {
        return TimeStampParameters.newBuilder().provider(TSPProvider.CRYPTOMATHIC).url(url).build();
    }

    private Document sign(SignatureType type, SignaturePackagingType packaging, String name, byte[] content,
            TimeStampParameters... tsas) throws Exception {
        // Replaces the builder's trust store and CRLs with TSA-aware ones; the LinkedHashSet keeps
        // the TSAs in argument order, which the fallback test relies on.
        return signatureService.signDocument(request(type, packaging, name, content).trustStoreParameters(trust)
                .x509CRLs(crls()).timeStampServerUrlService(new LinkedHashSet<>(List.of(tsas))).build());
    }

    /** The signer's CA CRL and the TSA's CA CRL, as the TSA serves it at its certificate's distribution point. */
    private static Set<X509CRL> crls() throws Exception {
        // Fetched again over HTTP on each call, at both signing and verification.
        try (InputStream in = new URL(tsa.getHttpUrl() + TsaServer.CRL_PATH).openStream()) {
            return Set.of(CRL, (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in));
        }
    }

    private void assertStamped(Document signed, SignatureLevel level) throws Exception {
        SignatureVerificationResponse response = signatureService.verifyDocument(SignatureVerificationRequest.newBuilder()
                .signatureToVerify(signed).trustStoreParameters(trust).x509CRLs(crls()).build());
        var info = response.getSignatureVerificationInfoList().get(0);
        assertEquals(level, info.getSignatureFormat());
        assertEquals(Indication.TOTAL_PASSED, info.getIndication(), info.getContext());
        // get(0) is the only signature in these documents.
        SignatureWrapper signature = response.getReports().getDiagnosticData().getSignatures().get(0);
        // Exactly one signature timestamp is expected, even at LTA.
        List<TimestampWrapper> stamps = signature.getTimestampListByType(TimestampType.SIGNATURE_TIMESTAMP);
        assertEquals(1, stamps.size());
        // The timestamp must be signed by the server's TSA certificate, compared by subject DN.
        assertEquals(tsa.getTsaCertificate().getSubjectX500Principal().getName(),
                stamps.get(0).getSigningCertificate().getCertificateDN());
        // The detailed report must also pass the timestamp's own validation, not just the
        // signature's.
        assertEquals(Indication.PASSED, response.getReports().getDetailedReport().getTimestampValidationIndication(stamps.get(0).getId()));
    }
}
