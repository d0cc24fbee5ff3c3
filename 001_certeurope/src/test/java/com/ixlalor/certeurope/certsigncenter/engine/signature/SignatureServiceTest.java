/*
 * Exercises the engine's signing and verification with the base class's PKCS#12 token. One test
 * signs PAdES, XAdES, CAdES and both ASiC containers in one step and checks each verified format
 * or result. Another verifies an XAdES signature, then alters the signed text and expects
 * TOTAL_FAILED. A third signs in two steps: getDataToBeSigned, then signOperation or signDigest,
 * then getSignedDocument, with and without a certificate chain. single() requires exactly one
 * signature per document.
 */
package com.ixlalor.certeurope.certsigncenter.engine.signature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlalor.certeurope.certsigncenter.engine.signature.data.enumeration.SignaturePackagingType;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.enumeration.SignatureType;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.Document;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.SignatureVerificationInfo;
import com.ixlalor.certeurope.certsigncenter.engine.signature.data.request.SignatureGenerationRequest;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.Indication;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.model.Digest;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.ToBeSigned;
import eu.europa.esig.dss.spi.DSSUtils;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.jupiter.api.Test;

class SignatureServiceTest extends EngineTestBase {

    /**
     * The holder element is what the tamper test rewrites; the enveloped signature covers the
     * whole document.
     */
    private static final byte[] XML = "<?xml version=\"1.0\"?><contract><holder>Jean Test</holder></contract>".getBytes(StandardCharsets.UTF_8);

    @Test
    void signsPdfXmlFileAndContainersWithThePooledToken() throws Exception {
        Document pades = signatureService.signDocument(request(SignatureType.PAdES_BASELINE_B, SignaturePackagingType.ENVELOPED, "contract.pdf", pdf(1)).build());
        Document xades = signatureService.signDocument(request(SignatureType.XAdES_BASELINE_B, SignaturePackagingType.ENVELOPED, "contract.xml", XML).build());
        // Signed without the engine's certificate check, yet still verified below like the others.
        Document cades = signatureService.signDocumentWithoutCertificateVerification(
                request(SignatureType.CAdES_BASELINE_B, SignaturePackagingType.ENVELOPING, "contract.txt", "contract".getBytes(StandardCharsets.UTF_8)).build());
        // the signature type names the container: ASiC-S or ASiC-E
        Document asics = signatureService.signDocument(
                request(SignatureType.ASiC_S_BASELINE_B, SignaturePackagingType.DETACHED, "contract.txt", "contract".getBytes(StandardCharsets.UTF_8)).build());
        Document asice = signatureService.signDocumentWithoutCertificateVerification(
                request(SignatureType.ASiC_E_BASELINE_B, SignaturePackagingType.DETACHED, "contract.txt", "contract".getBytes(StandardCharsets.UTF_8)).build());
        // Only the two containers are checked for TOTAL_PASSED and signer name here; the other
        // formats are checked for their level below.
        for (Document container : new Document[] {asics, asice}) {
            assertEquals(Indication.TOTAL_PASSED, single(container).getIndication(), single(container).getContext());
            assertTrue(single(container).getSignerName().contains("CN=" + SIGNER_CN));
        }

        // The level the verifier detects must match the one requested; the enveloping CAdES
        // signature must read as CAdES-BASELINE-B.
        assertEquals(SignatureLevel.PAdES_BASELINE_B, single(pades).getSignatureFormat());
        assertEquals(SignatureLevel.XAdES_BASELINE_B, single(xades).getSignatureFormat());
        assertEquals(SignatureLevel.CAdES_BASELINE_B, single(cades).getSignatureFormat());
        assertTrue(single(cades).getSignerName().contains("CN=" + SIGNER_CN));
    }

    @Test
    void verifiesASignedDocumentAndRejectsATamperedOne() throws Exception {
        // XAdES is used because its enveloped signature sits in readable XML, so a plain text
        // replacement can alter the signed content.
        Document signed = signatureService.signDocument(request(SignatureType.XAdES_BASELINE_B, SignaturePackagingType.ENVELOPED, "contract.xml", XML).build());
        SignatureVerificationInfo info = single(signed);
        assertEquals(Indication.TOTAL_PASSED, info.getIndication(), info.getContext());
        assertTrue(info.isValid());

        // Matching on the closing tag changes only the holder's text and leaves the signature
        // bytes untouched, so the reference digest no longer matches.
        String tampered = new String(signed.getContent(), StandardCharsets.UTF_8).replace("Jean Test</holder>", "Jean Faux</holder>");
        // Keeps the .xml name and builds the document straight from the altered bytes.
        SignatureVerificationInfo tamperedInfo = single(Document.newBuilder().content(tampered.getBytes(StandardCharsets.UTF_8)).name("contract.xml").build());
        assertFalse(tamperedInfo.isValid());
        assertEquals(Indication.TOTAL_FAILED, tamperedInfo.getIndication());
    }

    @Test
    void signsInTwoStepsWithTheDataToBeSignedOrItsDigest() throws Exception {
        // The signing date is fixed once on the request both steps receive, so the data signed and
        // the document assembled later carry the same signing time.
        SignatureGenerationRequest request = request(SignatureType.PAdES_BASELINE_B, SignaturePackagingType.ENVELOPED, "contract.pdf", pdf(1))
                .signingDate(new Date()).build();
        // SIGNER is given explicitly as the signing certificate, apart from the chain in the
        // request.
        ToBeSigned dataToSign = signatureService.getDataToBeSigned(request, SIGNER);

        // signOperation hashes and signs the ToBeSigned bytes with SHA-256 itself.
        SignatureValue value = signatureService.signOperation(pkcs12Token(), dataToSign, DigestAlgorithm.SHA256);
        // an RSA key signs the DigestInfo of the digest
        SignatureValue digestValue = signatureService.signDigest(pkcs12Token(), new Digest(DigestAlgorithm.SHA256,
                DSSUtils.encodeRSADigest(DigestAlgorithm.SHA256, DSSUtils.digest(DigestAlgorithm.SHA256, dataToSign.getBytes()))));

        // Both values must produce a valid document, so signing the data and signing its
        // DigestInfo-encoded SHA-256 digest give the same RSA signature.
        for (SignatureValue signatureValue : new SignatureValue[]{value, digestValue}) {
            SignatureVerificationInfo info = single(signatureService.getSignedDocument(signatureValue, request, SIGNER));
            assertEquals(Indication.TOTAL_PASSED, info.getIndication(), info.getContext());
        }

        // the certificate chain is optional, as in one step: the signer certificate alone
        SignatureGenerationRequest withoutChain = request(SignatureType.PAdES_BASELINE_B, SignaturePackagingType.ENVELOPED, "contract.pdf", pdf(1))
                .certificateChain(null).signingDate(new Date()).build();
        // Same two steps with certificateChain(null); only the SIGNER passed to each step
        // identifies the signer.
        SignatureValue withoutChainValue = signatureService.signOperation(pkcs12Token(), signatureService.getDataToBeSigned(withoutChain, SIGNER), DigestAlgorithm.SHA256);
        SignatureVerificationInfo withoutChainInfo = single(signatureService.getSignedDocument(withoutChainValue, withoutChain, SIGNER));
        assertEquals(Indication.TOTAL_PASSED, withoutChainInfo.getIndication(), withoutChainInfo.getContext());
    }

    /**
     * Verifies through the base class and fails unless exactly one signature is found, then
     * returns its info.
     */
    private SignatureVerificationInfo single(Document signed) {
        var infos = verify(signed).getSignatureVerificationInfoList();
        assertEquals(1, infos.size());
        return infos.get(0);
    }
}
