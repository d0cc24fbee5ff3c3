/*
 * Builds a throwaway self-signed RSA certificate and drives the certificate window's controller on
 * the JavaFX thread, with two platform pieces replaced by Mockito. Every FileChooser built during
 * the save test answers with a fixed path, and Runtime.getRuntime returns a mock that records the
 * viewer's command. The save test then parses the written files back with the JDK's X.509 factory.
 * The viewer test reads the copy whose path was passed, then deletes it. Both tests start the FX
 * toolkit first, since the window's controls need it.
 */
package com.ixlalor.certeurope.trustedkeymanager;

import static com.ixlalor.certeurope.trustedkeymanager.TrustedKeyManagerStartTest.onFxThread;
import static com.ixlalor.certeurope.trustedkeymanager.TrustedKeyManagerStartTest.startToolkit;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.ixlalor.certeurope.framework.client.component.CertificateWindow;
import com.ixlalor.certeurope.framework.client.controller.certificate.CertificateController;

import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import javafx.collections.FXCollections;
import javafx.stage.FileChooser;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedConstruction;
import org.mockito.MockedStatic;

/**
 * The certificate window (opened from a dashboard thumbnail) saves its certificate as PEM and as DER, in the file the
 * user names in the save dialog (the dialog answered here), with the extension added; both parse back to it. On Windows
 * its gear opens the system's certificate viewer on a copy of the certificate.
 */
class CertificateSaveTest {

    /**
     * JUnit makes and removes this directory for each test; the mocked dialog points into it.
     */
    @TempDir
    Path dir;

    /**
     * Subject and issuer are the same name, so the certificate is self-signed: serial 10, valid
     * from now for 86400000 ms (one day), signed SHA256withRSA with a fresh key pair.
     */
    private static X509Certificate certificate() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X500Principal name = new X500Principal("CN=Jean Test, O=Example, C=FR");
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                name, BigInteger.TEN, new Date(), new Date(System.currentTimeMillis() + 86400000L), name,
                keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }

    @Test
    void certificateWindowSavesPemAndDerThatParseBack() throws Exception {
        X509Certificate certificate = certificate();
        startToolkit();

        // the save dialog (made on the FX thread, where the mock construction must be active) answers "card"
        onFxThread(() -> {
            // Mockito's construction mocks act only on the thread that opens them, hence this
            // scope inside the FX callable; closing it ends the interception. Each chooser gets an
            // empty, mutable filter list for the controller to fill, and any save call answers
            // dir/card with no extension.
            try (MockedConstruction<FileChooser> dialogs = mockConstruction(FileChooser.class,
                    (dialog, context) -> {
                        when(dialog.getExtensionFilters()).thenReturn(FXCollections.observableArrayList());
                        when(dialog.showSaveDialog(any())).thenReturn(dir.resolve("card").toFile());
                    })) {
                CertificateController window = new CertificateWindow().getController();
                window.start(certificate, new TrustedKeyManager());
                window.saveAsPEM();
                window.saveAsDER();
            }
            return null;
        });
        // Only the PEM file is checked for its armour line; the loop then needs both files to
        // decode to a certificate equal to the original, and X509Certificate equality compares the
        // encoded bytes.
        assertTrue(Files.readString(dir.resolve("card.pem")).startsWith("-----BEGIN CERTIFICATE-----"));
        // These names show that the window appended ".pem" and ".der" to the chosen "card".
        for (String file : new String[] {"card.pem", "card.der"}) {
            try (InputStream in = Files.newInputStream(dir.resolve(file))) {
                assertEquals(certificate, CertificateFactory.getInstance("X.509").generateCertificate(in), file);
            }
        }
    }

    /** The viewer (the process started, answered here) gets the copy's path, which holds the subject's spaces, whole. */
    @Test
    void certificateViewerGetsTheCopysPathAsOneArgument() throws Exception {
        X509Certificate certificate = certificate();
        startToolkit();
        Runtime runtime = mock(Runtime.class);
        // os.name is set to a Windows value only around the window's use and restored in finally,
        // so later code sees the real value even if the callable throws.
        String os = System.getProperty("os.name");
        System.setProperty("os.name", "Windows 10");
        try {
            onFxThread(() -> {
                CertificateController window = new CertificateWindow().getController();
                window.start(certificate, new TrustedKeyManager());
                // A static mock is also bound to its thread, so it is opened on the FX thread;
                // inside it handleClicked gets the mock runtime, whose exec runs nothing.
                try (MockedStatic<Runtime> runtimes = mockStatic(Runtime.class)) {
                    runtimes.when(Runtime::getRuntime).thenReturn(runtime);
                    window.handleClicked();
                }
                return null;
            });
        } finally {
            System.setProperty("os.name", os);
        }
        // The array form of exec is verified: exec(String) would split one string on whitespace,
        // cutting a path with spaces; three elements prove the path stayed one argument.
        ArgumentCaptor<String[]> command = ArgumentCaptor.forClass(String[].class);
        verify(runtime).exec(command.capture());
        String[] args = command.getValue();
        assertEquals(3, args.length, "program, entry point, file");
        assertEquals("rundll32.exe cryptext.dll,CryptExtOpenCER", args[0] + " " + args[1]);
        // The third element names a file holding exactly the DER encoding; the test deletes it so
        // no copy stays behind.
        assertArrayEquals(certificate.getEncoded(), Files.readAllBytes(Path.of(args[2])));
        Files.delete(Path.of(args[2]));
    }
}
