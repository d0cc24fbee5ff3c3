/*
 * Stand-in for the vendor's registration authority (RA) server: the renewal contract it makes for a holder (a PDF
 * written with PDFBox) and the check of the PAdES signature on the contract the holder sends back (PDFBox finds the
 * signature and its signed byte ranges, BouncyCastle verifies the CMS against the signer certificate, which must be
 * issued by the test CA).
 */
package stubs.ra;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.util.Selector;

public final class ContractPdf {

    private ContractPdf() {
    }

    /** Makes the renewal contract of a token for the holder and company given. */
    static byte[] make(TokenRecord token, Map<String, Object> holder, Map<String, Object> company)
            throws IOException {
        List<String> lines = new ArrayList<>();
        lines.add("Titulaire : " + text(holder, "firstname") + " " + text(holder, "lastname"));
        lines.add("Adresse : " + text(holder, "address") + ", " + text(holder, "postalCode") + " "
                + text(holder, "city") + " " + text(holder, "country"));
        lines.add("E-mail : " + text(holder, "email") + "   Mobile : " + text(holder, "cell"));
        lines.add("Contact OTP : " + text(holder, "otpContact"));
        lines.add("Entreprise : " + text(company, "name") + "   SIREN : " + text(company, "siren"));
        lines.add("Support : " + token.serial);
        lines.add("Date : " + new SimpleDateFormat("dd/MM/yyyy").format(new Date()));
        lines.add("");
        lines.add("Le titulaire demande le renouvellement du certificat porte par le support ci-dessus");
        lines.add("et accepte les conditions generales d'utilisation du service.");

        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage(PDRectangle.A4);
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.beginText();
                content.setFont(PDType1Font.HELVETICA_BOLD, 16);
                content.newLineAtOffset(60, 760);
                content.showText("Contrat de renouvellement de certificat");
                content.setFont(PDType1Font.HELVETICA, 11);
                for (String line : lines) {
                    content.newLineAtOffset(0, -22);
                    content.showText(line);
                }
                content.endText();
            }
            document.save(out);
            return out.toByteArray();
        }
    }

    private static String text(Map<String, Object> values, String key) {
        Object value = values == null ? null : values.get(key);
        return value == null ? "" : value.toString();
    }

    /**
     * Checks every signature of a signed PDF: it covers the whole file but its own contents, its CMS verifies
     * against the signer certificate over the signed byte ranges, and that certificate is issued by the CA.
     *
     * @return the signer certificates' subjects, empty when the PDF holds no signature
     * @throws IOException when a signature is not valid
     */
    static List<String> verify(byte[] pdf, X509Certificate ca) throws IOException {
        List<String> signers = new ArrayList<>();
        try (PDDocument document = PDDocument.load(pdf)) {
            for (PDSignature signature : document.getSignatureDictionaries()) {
                int[] range = signature.getByteRange();
                if (range.length != 4 || range[0] != 0 || range[2] + range[3] != pdf.length) {
                    throw new IOException("the signature does not cover the whole document");
                }
                CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(pdf)),
                        signature.getContents(pdf));
                for (SignerInformation signer : cms.getSignerInfos().getSigners()) {
                    @SuppressWarnings("unchecked")
                    Collection<X509CertificateHolder> matches = cms.getCertificates()
                            .getMatches((Selector<X509CertificateHolder>) signer.getSID());
                    if (matches.isEmpty()) {
                        throw new IOException("no signer certificate in the signature");
                    }
                    X509CertificateHolder certificate = matches.iterator().next();
                    if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate))) {
                        throw new IOException("the signature does not match the signed bytes");
                    }
                    if (!certificate.isSignatureValid(new JcaContentVerifierProviderBuilder().build(ca))) {
                        throw new IOException("the signer certificate is not issued by " + ca.getSubjectX500Principal());
                    }
                    signers.add(certificate.getSubject().toString());
                }
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
        return signers;
    }
}
