/*
 * Shows an X.509 certificate's details as a list of labelled rows and lets the user save it or
 * open it in the Windows certificate viewer. start stores the certificate, turns it into ordered
 * label/value pairs through buildAttributes, clears the pane and adds one attribute view per pair,
 * then shows the gear only on Windows. handleClicked writes the DER encoding to a temporary file
 * and passes its path to the viewer command, while saveAsPEM and saveAsDER hand bytes to
 * saveCertificate's save dialog. Every handler reads the certificate field, so start must run
 * before any of them.
 */
package com.ixlalor.certeurope.framework.client.controller.certificate;

import com.google.common.base.Joiner;
import com.ixlalor.certeurope.framework.client.ApplicationDelegate;
import com.ixlalor.certeurope.framework.client.component.view.CertificateAttributeView;
import com.ixlalor.certeurope.framework.client.controller.ViewController;
import com.ixlalor.certeurope.framework.client.utils.CertificateUtil;
import com.ixlalor.certeurope.framework.crypto.x509.PKIUtils;

import iaik.asn1.structures.DistributionPoint;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.CRLDistributionPoints;
import iaik.x509.extensions.CertificatePolicies;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;

import javafx.fxml.FXML;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateController extends ViewController<ApplicationDelegate> {

    private static final Logger LOGGER = LoggerFactory.getLogger(CertificateController.class);

    /**
     * Command template for the Windows viewer; MessageFormat puts the temporary DER file's
     * absolute path in place of {0}.
     */
    private static final String WIN_CERT_VIEW_CMD = "rundll32.exe cryptext.dll,CryptExtOpenCER {0}";
    /**
     * Matched as a substring of the os.name property, so any OS name containing this text counts
     * as Windows.
     */
    private static final String OS_NAME_WINDOWS = "Windows";

    /**
     * One formatter shared by all instances through formatDate: two-digit day and month,
     * four-digit year, separated by slashes.
     */
    private static DateFormat format = new SimpleDateFormat("dd/MM/yyyy");

    @FXML
    private AnchorPane mainPane;

    /**
     * Shown only when running on Windows; start sets its visibility last.
     */
    @FXML
    VBox gear;

    @FXML
    private VBox certificatePane;

    /**
     * Set by start and read by handleClicked, saveAsPEM and saveAsDER.
     */
    X509Certificate certificate;

    /**
     * Builds the rows in a fixed display order. An extension the certificate lacks gives an empty
     * value, not a missing row. Any encoding or parsing failure is thrown to the caller.
     */
    private static List<CertificateAttributes> buildAttributes(X509Certificate cert) throws Exception {
        List<CertificateAttributes> attrs = new ArrayList<>();
        // The JDK certificate is parsed again from its DER bytes as an IAIK certificate, which
        // supplies the typed extension objects, the serial number and the fingerprint used below.
        iaik.x509.X509Certificate iaikCert = new iaik.x509.X509Certificate(new ByteArrayInputStream(cert.getEncoded()));
        // Extensions
        CRLDistributionPoints cdp = (CRLDistributionPoints) iaikCert.getExtension(CRLDistributionPoints.oid);
        // Each lookup can be null when the extension is absent, so every later use checks for null
        // first.
        AuthorityKeyIdentifier aki = (AuthorityKeyIdentifier) iaikCert.getExtension(AuthorityKeyIdentifier.oid);
        SubjectKeyIdentifier ski = (SubjectKeyIdentifier) iaikCert.getExtension(SubjectKeyIdentifier.oid);
        CertificatePolicies cps = (CertificatePolicies) iaikCert.getExtension(CertificatePolicies.oid);
        BasicConstraints bc = (BasicConstraints) iaikCert.getExtension(BasicConstraints.oid);
        List<String> cdpStr = new ArrayList<String>();
        // Each distribution point adds one entry listing its URIs in bracketed array form, so a
        // point with two URIs reads as [uri1, uri2].
        if (Objects.nonNull(cdp)) {
            Enumeration<DistributionPoint> cdps = cdp.getDistributionPoints();
            while (cdps.hasMoreElements()) {
                DistributionPoint dp = cdps.nextElement();
                cdpStr.add(Arrays.toString(dp.getDistributionPointNameURIs()));
            }
        }
        // Puts each DN component on its own line by replacing every comma-space, so "CN=A, O=B"
        // shows as two lines.
        attrs.add(new CertificateAttributes("dn", cert.getSubjectDN().toString().replace(", ", "\n")));
        attrs.add(new CertificateAttributes("version", Integer.toString(cert.getVersion())));
        // The same serial number is shown in base 10 here and in base 16 on the next row: 255
        // appears as 255 and as ff.
        attrs.add(new CertificateAttributes("serial number (decimal numbers)", iaikCert.getSerialNumber().toString()));
        attrs.add(new CertificateAttributes("serial number (hexadecimal numbers)", iaikCert.getSerialNumber().toString(16)));
        attrs.add(new CertificateAttributes("signature algo", cert.getSigAlgName()));
        attrs.add(new CertificateAttributes("issuer", CertificateUtil.getCN(cert.getIssuerDN())));
        attrs.add(new CertificateAttributes("valid from", formatDate(cert.getNotBefore())));
        attrs.add(new CertificateAttributes("valid to", formatDate(cert.getNotAfter())));
        attrs.add(new CertificateAttributes("subject", CertificateUtil.getCN(cert.getSubjectDN())));
        attrs.add(new CertificateAttributes("public key", cert.getPublicKey().toString()));
        attrs.add(
            new CertificateAttributes("extended key usage", Joiner.on(", ").join(CertificateUtil.readExtendendKeyUsage(cert))));
        attrs.add(new CertificateAttributes("basic constraints", Objects.nonNull(bc) ? bc.toString() : ""));
        attrs.add(new CertificateAttributes("subject key identifier", Objects.nonNull(ski) ? ski.toString() : ""));
        attrs.add(new CertificateAttributes("certificate policies", Objects.nonNull(cps) ? cps.toString() : ""));
        // getSubjectAlternativeNames returns null when the extension is absent. Otherwise each
        // entry is a list holding a name type and a value, and the join prints each list in its
        // toString form.
        attrs.add(
            new CertificateAttributes("subject alternative name",
                Objects.nonNull(cert.getSubjectAlternativeNames()) ? Joiner.on(", ").join(cert.getSubjectAlternativeNames()) : ""));
        attrs.add(new CertificateAttributes("Authority Key Identifier", Objects.nonNull(aki) ? aki.toString() : ""));
        // The distribution points are joined one per line. With no CRL extension the list is empty
        // and the join yields "".
        attrs.add(new CertificateAttributes("CRL distribution point", Objects.nonNull(cdpStr) ? Joiner.on("\n").join(cdpStr) : ""));
        attrs.add(new CertificateAttributes("key usage", Joiner.on(", ").join(CertificateUtil.readKeyUsage(cert))));
        // printHexBinary writes two uppercase hex digits per fingerprint byte, with no separators.
        attrs.add(new CertificateAttributes("fingerprint", DatatypeConverter.printHexBinary(iaikCert.getFingerprint())));
        return attrs;
    }

    private static String formatDate(Date date) {
        return format.format(date);
    }

    /**
     * The certificate is stored first so the handlers can use it. If buildAttributes throws, the
     * pane is never cleared and keeps its earlier rows.
     */
    public void start(X509Certificate c, ApplicationDelegate delegate) throws Exception {
        certificate = c;
        super.start(delegate);
        this.delegate = delegate;
        List<CertificateAttributes> attributes = buildAttributes(c);
        // Clears the rows left by an earlier call, so reusing the controller for another
        // certificate does not pile up rows.
        certificatePane.getChildren().removeAll(certificatePane.getChildren());
        attributes.stream()
            .forEach(
                (certAttr) -> {
                    // A row whose view fails to load is logged and skipped, and the remaining rows
                    // are still added.
                    try {
                        CertificateAttributeView attribute = new CertificateAttributeView();
                        CertificateAttributeController controller = attribute.getLoader()
                            .getController();
                        controller.setValues(certAttr.getAttribute(), certAttr.getValue());
                        certificatePane.getChildren().add(attribute);
                    } catch (Exception e) {
                        LOGGER.error("Error while reading certificate attribute", e);
                    }
                });
        gear.setVisible(isWindows());
    }


    /**
     * Only moves the pane behind its siblings; the certificate and the rows stay in place.
     */
    public void close() {
        mainPane.toBack();
    }

    private boolean isWindows() {
        String os = System.getProperty("os.name");
        return os.contains(OS_NAME_WINDOWS);
    }

    public void handleClicked() throws Exception {
        if (isWindows()) {
            // Characters that Windows forbids in file names are replaced by underscores, so
            // "CN=A/B" gives a prefix of "CN=A_B". The file gets a .der suffix.
            File temp = File.createTempFile(certificate.getSubjectDN().getName().replaceAll("[\\\\/:*?\"<>|]", "_"), ".der");
            LOGGER.debug("Opening Windows Certificate View {}", MessageFormat.format(WIN_CERT_VIEW_CMD, temp.getAbsolutePath()));
            // The file is fully written and closed before the viewer starts, so the viewer reads
            // complete bytes.
            byte[] buf = certificate.getEncoded();
            try (FileOutputStream out = new FileOutputStream(temp)) {
                out.write(buf);
            }
            // program, entry point, then the file's path as one argument (it may hold spaces)
            Runtime.getRuntime().exec(MessageFormat.format(WIN_CERT_VIEW_CMD, temp.getAbsolutePath()).split(" ", 3));
        }
    }

    public void saveAsPEM() throws Exception {
        // The PEM text is turned into bytes with the platform default charset.
        saveCertificate(PKIUtils.x509CertificateToPem(certificate).getBytes(), "pem");
    }

    public void saveAsDER() throws Exception {
        saveCertificate(certificate.getEncoded(), "der");
    }

    /**
     * Opens a save dialog filtered on the extension. If the user cancels, the result is null and
     * nothing is written. The extension check is case-sensitive: "cert" becomes "cert.pem", while
     * "cert.PEM" becomes "cert.PEM.pem". An existing file is overwritten.
     */
    public void saveCertificate(byte[] buffer, String extension) throws Exception {
        FileChooser fileChooser = new FileChooser();
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter(
            MessageFormat.format("{0} files (*.{1})", extension.toUpperCase(), extension),
            MessageFormat.format("*.{0}", extension));
        fileChooser.getExtensionFilters().add(extFilter);
        File file = fileChooser.showSaveDialog(delegate.getPrimaryStage());
        if (Objects.nonNull(file)) {
            if (!file.getAbsolutePath().endsWith("." + extension)) {
                file = new File(file.getAbsoluteFile() + "." + extension);
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(buffer);
            }
        }
    }

    /**
     * Label/value pair for one displayed row.
     */
    private static class CertificateAttributes {

        private String attribute;

        private String value;

        public CertificateAttributes(String attribute, String value) {
            this.attribute = attribute;
            this.value = value;
        }

        /**
         * @return the attribute
         */
        public String getAttribute() {
            // The label is uppercased on read, so "valid from" displays as "VALID FROM".
            return attribute.toUpperCase();
        }

        /**
         * @return the value
         */
        public String getValue() {
            return value;
        }
    }

}
