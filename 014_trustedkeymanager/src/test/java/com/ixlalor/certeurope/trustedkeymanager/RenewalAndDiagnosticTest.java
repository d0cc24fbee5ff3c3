/*
 * Loads the card's user PIN and token label, starts the RA stub and opens the full program in a
 * window once for the class, then waits until the program is up to date and has a card token. The
 * renewal test opens the card's key store through its PKCS#11 provider and builds a renew request
 * from the RA's token request. It then signs the first customized document with the card, uploads
 * it and expects RENEWED. The About test checks the version label, has generateDiagnostic save
 * into a temporary directory and inspects the ZIP. Both tests share the program, stage and stub.
 */
package com.ixlalor.certeurope.trustedkeymanager;

import static com.ixlalor.certeurope.trustedkeymanager.TrustedKeyManagerStartTest.onFxThread;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.when;

import com.ixlalor.certeurope.certsigncenter.engine.signature.data.parameter.Document;
import com.ixlalor.certeurope.ra.api.common.model.BasicTokenRequest;
import com.ixlalor.certeurope.ra.client.user.model.RenewRequest;
import com.ixlalor.certeurope.trustedkeymanager.service.CertificateRAService;
import com.ixlalor.certeurope.trustedkeymanager.service.ServiceManager;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.collections.FXCollections;
import javafx.scene.control.Label;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.MockedConstruction;

import stubs.ra.RaServer;

/**
 * The program started against the RA stand-in (in-process, CRL on its usual port) with the virtual MD840 card in the
 * reader: the renewal contract signed with the card and accepted by the RA's signature check, and the About view's
 * version and diagnostic ZIP. Needs the card infrastructure and a display (xvfb-run).
 */
@Tag("card")
class RenewalAndDiagnosticTest {

    private static RaServer ra;
    private static TrustedKeyManager program;
    private static Stage stage;
    /**
     * Filled once in startProgram: user.pin opens the card's provider, and token.label is looked
     * for in the diagnostic report.
     */
    private static Properties card = new Properties();

    @TempDir
    Path dir;

    @BeforeAll
    static void startProgram() throws Exception {
        try (InputStream in = Files.newInputStream(Paths.get("stubs", "work", "card.properties"))) {
            card.load(in);
        }
        ra = RaServer.start("--port", "0");
        System.setProperty("tkm.server.url", "https://localhost:" + ra.getPort());
        program = new TrustedKeyManager();
        stage = TrustedKeyManagerStartTest.startProgram(program);
        // Polls at most 150 times at 200 ms (about 30 seconds) and stops as soon as the program is
        // up to date and holds a user token.
        for (int i = 0; i < 150 && !(program.isUpToDate() && program.getUserToken().isPresent()); i++) {
            Thread.sleep(200);
        }
        // The condition is checked again so that a timeout fails here with a message, instead of
        // the tests running against a half-started program.
        assertTrue(program.isUpToDate() && program.getUserToken().isPresent(), "connected, card found");
    }

    @Test
    void renewalContractSignedWithTheCardPassesTheRaCheck() throws Exception {
        ServiceManager services = program.getServiceManager();
        IAIKPkcs11 provider = program.getSmartCardService().getProvider(program.getUserToken().get().getSlotId(),
                Optional.of(card.getProperty("user.pin")));
        KeyStore keyStore = provider.getTokenManager().getKeyStore();
        CertificateRAService raService = services.getCertificateRAService();
        // The RA connection is set up with the card's key store before any of the RA calls below.
        raService.initConnection(keyStore);
        BasicTokenRequest details = raService.getTokenRequest(raService.getUserToken());
        RenewRequest renewRequest = new RenewRequest();
        renewRequest.setHolderInfo(details.getHolderInfo());
        renewRequest.setCompanyInfo(details.getCompanyInfo());
        // The renewal copies the holder and company data of the current request and points back to
        // that request by its id.
        renewRequest.setParentId(details.getId());
        raService.addRenewRequest(renewRequest);

        // Fetched after the renew request has been added; only the first document is opened and
        // signed.
        List<File> documents = raService.getCustomizedDocuments();
        Document signed;
        try (InputStream contract = Files.newInputStream(documents.get(0).toPath())) {
            signed = services.getRenewalService().sign(contract, documents.get(0).getName(), provider, keyStore);
        }
        raService.uploadSignedPDF(signed); // the RA answers 400 unless the signature is valid
        assertEquals("RENEWED", raService.getRenewableStatus(raService.getUserToken()).getStatus());
    }

    @Test
    void aboutShowsTheVersionAndDiagnosticZipHoldsReportAndLog() throws Exception {
        String version = program.getServiceManager().getPropertyService().getVersion();
        assertTrue(onFxThread(() -> {
            program.getMainController().displayAbout();
            // the About view's "name" label (the renewal's token view has one too)
            return stage.getScene().getRoot().lookupAll("#name").stream().map(label -> ((Label) label).getText())
                    .anyMatch(text -> text != null && text.contains(version));
        }), "version shown");

        onFxThread(() -> {
            // Mockito's construction mocking applies only on the thread that opens it, so it is
            // opened on the JavaFX thread, where generateDiagnostic runs. Each FileChooser built
            // there is a mock whose save dialog returns diagnostic.zip in the temporary directory,
            // so no dialog opens.
            try (MockedConstruction<FileChooser> dialogs = mockConstruction(FileChooser.class, (dialog, context) -> {
                // A real empty list lets the program add its extension filters to the mocked
                // chooser.
                when(dialog.getExtensionFilters()).thenReturn(FXCollections.observableArrayList());
                when(dialog.showSaveDialog(any())).thenReturn(dir.resolve("diagnostic.zip").toFile());
            })) {
                program.generateDiagnostic();
            }
            return null;
        });
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(dir.resolve("diagnostic.zip")))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                // The report is matched only by its "diagnostic" name prefix and is stored under
                // the key report; other entries keep their own names. readAllBytes reads only the
                // current entry.
                entries.put(entry.getName().startsWith("diagnostic") ? "report" : entry.getName(),
                        new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertTrue(entries.containsKey("tkm.log"), "log file");
        String report = entries.get("report");
        // Each string must occur in the report, and a failing assertion names the missing one.
        for (String expected : new String[] {"tkm.version=" + version, "READER {", "IDGo800 Module Path = ",
                "----> Token: " + card.getProperty("token.label"), "-----BEGIN CERTIFICATE-----",
                "Connection to server available ? true", "Up to date ? true"}) {
            assertTrue(report.contains(expected), expected);
        }
    }

    @AfterAll
    static void stopProgram() throws Exception {
        onFxThread(() -> {
            stage.close();
            return null;
        });
        ra.stop();
        System.clearProperty("tkm.server.url");
    }
}
