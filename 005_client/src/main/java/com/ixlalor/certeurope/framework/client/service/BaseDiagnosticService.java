/*
 * Builds a plain-text diagnostic report and lets the user save it as a zip, together with the
 * application log. The report covers the application, the JVM, smartcard middleware libraries,
 * PC/SC readers, PKCS#11 slots and tokens with their certificates. generate gives the instance
 * field sb a fresh StringBuilder, and each dump step appends its section to it in a fixed order.
 * saveData then writes the text to a temp file, asks for a target through a JavaFX save dialog and
 * zips the result. Subclasses supply the extra properties and data, the log path and the
 * application name used in the zip name.
 */
package com.ixlalor.certeurope.framework.client.service;

import com.ixlalor.certeurope.framework.client.ApplicationDelegate;
import com.ixlalor.certeurope.framework.client.smartcard.api.pcsc.module.PCSCReader;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.PKCS11Token;
import com.ixlalor.certeurope.framework.crypto.x509.PKIUtils;

import iaik.pkcs.pkcs11.TokenException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.stage.FileChooser;

import javax.annotation.PostConstruct;
import javax.smartcardio.CardException;
import javax.xml.bind.DatatypeConverter;

import jnasmartcardio.Smartcardio;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;

/**
 * T is the delegate handed to every dump step; it supplies the smart card service and the primary
 * stage that owns the save dialog.
 */
public abstract class BaseDiagnosticService<T extends ApplicationDelegate> {
    private static final Logger LOGGER = LoggerFactory.getLogger(BaseDiagnosticService.class);


    @Autowired
    Environment environment;

    @Autowired
    ICertificateService certificateService;

    private static final String OS_NAME_WINDOWS = "Windows";

    private static final String OS_NAME_LINUX = "Linux";

    private static final String OS_NAME_MAC = "Mac OS X";

    /**
     * Read once per instance; the OS checks match substrings, so a value such as "Windows 10"
     * counts as Windows.
     */
    String os = System.getProperty("os.name");

    /**
     * Holds the current report; it is only set once generate runs, and every private helper
     * appends to it.
     */
    StringBuilder sb;

    /**
     * Windows paths begin with a backslash because they are appended to an environment variable
     * such as WINDIR or ProgramFiles.
     */
    private static final String WinAladdinPath = "\\system32\\eTpkcs11.dll";

    private static final String MacAladdingPath = "/usr/local/lib/libeTPkcs11.dylib";

    /**
     * Queried by reg query in detectGemaltoClassic; the data of this value is taken as the library
     * path to check.
     */
    private static final String WinGemaltoClassicRegistryPath = "HKLM\\SOFTWARE\\Gemplus\\Cryptography\\Pkcs11";

    private static final String WinGemaltoClassicRegistryKey = "Pkcs#11Name";

    private static final String DotNet22Path = "\\Gemalto\\DotNet PKCS11\\gtop11dotnet.dll";

    private static final String DotNet21Path = "\\Gemalto\\PKCS11 for .NET V2 smart cards\\gtop11dotnet.dll";

    private static final String MacDotNetPath = "/usr/lib/pkcs11/libgtop11dotnet.dylib";

    private static final String WinMorphoPath = "\\system32\\CnfPkcs11v220.dll";

    /**
     * Called after the property map has been written, so its output lands inside the APP
     * PROPERTIES section.
     */
    protected abstract void dumpAppData(StringBuilder sb, T delegate);

    protected abstract Map<String, String> getPropertiesToDump();

    /**
     * Spring calls this after injection; Security.addProvider appends the provider at the lowest
     * preference and leaves the list unchanged if a provider with that name is already installed.
     */
    @PostConstruct
    protected void init(){
        // Add this provider to have access to smartcard
        Security.addProvider(new Smartcardio());
    }

    public void generate(T delegate) throws Exception {
        // A new builder per run keeps an earlier diagnostic out of this one.
        sb = new StringBuilder();

        // The call order fixes the section order in the report, with start and end framing it.
        start();
        dumpAppProperties(delegate);
        dumpSystemProperties();
        dumpMiddlewareInfos(delegate);
        dumpATR(delegate);
        dumpSlots(delegate);
        dumpTokens(delegate);
        end();

        // Runs after end so the saved file holds the complete report.
        saveData(delegate);

    }

    private void start() {
        sb.append(">>>>> START Diagnostic ("+new Date().toString()+")\n");
    }

    private void end() {
        sb.append("<<<<< END Diagnostic\n");
    }

    private void zip(File zipFile, File diagnostic) throws IOException {
        try {

            //create ZipOutputStream to write to the zip file
            FileOutputStream fos = new FileOutputStream(zipFile);
            ZipOutputStream zos = new ZipOutputStream(fos);


            addToZip(diagnostic, zos);
            // Logs live under APPDATA on Windows and under user.home elsewhere; getLogPath is
            // resolved relative to that root.
            String logRootDir = isWin() ? System.getenv("APPDATA") : environment.getProperty("user.home");

            File logFile = new File(logRootDir, getLogPath());
            // The log is optional; without it the archive holds only the report.
            if(logFile.exists()){
                addToZip(logFile, zos);
            }
            // Closing the zip stream finishes the archive; any failure above is rethrown wrapped
            // in an IOException.
            zos.close();
            fos.close();

        }catch(Exception e){
            throw new IOException("Error while writing the diagnostic zip", e);
        }
    }

    protected abstract String getLogPath();

    private void addToZip(File file, ZipOutputStream zos) throws IOException {

        //add a new Zip Entry to the ZipOutputStream
        ZipEntry ze = new ZipEntry(file.getName());
        // Each entry is named by the file's base name only, so the archive has no directory
        // structure.
        zos.putNextEntry(ze);

        //read the file and write to ZipOutputStream
        FileInputStream fis = new FileInputStream(file);
        byte[] buffer = new byte[1024];
        int len;
        // read returns -1 at end of file, and each chunk copies only the len bytes just read.
        while ((len = fis.read(buffer)) >= 0) {
            zos.write(buffer, 0, len);
        }
        fis.close();

        //Close the zip entry to write to zip file
        zos.closeEntry();
    }

    private void saveData(T delegate) throws Exception {
        // The report is staged in a temp file named diagnostic, a generated part, and .txt, so it
        // can be zipped like any other file.
        File file = File.createTempFile("diagnostic", ".txt");
        if(Objects.nonNull(file)){
            FileOutputStream stream = new FileOutputStream(file);
            // getBytes encodes with the platform default charset.
            stream.write(sb.toString().getBytes());
            stream.close();
        }
        FileChooser zipFileChooser = new FileChooser();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
        // Suggested name is the app name, then " Diagnostic-" and twelve digits for year, month,
        // day, hour and minute, then ".zip".
        zipFileChooser.setInitialFileName(MessageFormat.format("{0} Diagnostic-{1}.zip", getAppName(), format.format(new Date())));
        FileChooser.ExtensionFilter zipExtFilter = new FileChooser.ExtensionFilter(
                "ZIP (*.zip)", "*.zip");
        zipFileChooser.getExtensionFilters().add(zipExtFilter);
        // showSaveDialog blocks until the user chooses, must run on the JavaFX application thread,
        // and returns null on cancel, in which case nothing is zipped.
        File zipFile = zipFileChooser.showSaveDialog(delegate.getPrimaryStage());
        if (Objects.nonNull(zipFile)) {
            zip(zipFile, file);
        }
        // The temp file is removed whether or not a zip was written, so a cancelled dialog
        // discards the report.
        file.delete();


    }

    protected abstract String getAppName();

    private void dumpSystemProperties() {
        addSection("SYSTEM");
        // Writes every JVM system property as one key=value line.
        System.getProperties().entrySet().stream().forEach(e -> sb.append(e.getKey()).append("=").append(e.getValue()).append("\n"));
    }

    private void dumpAppProperties(T delegate) {
        addSection("APP PROPERTIES");
        getPropertiesToDump().entrySet().stream().forEach(p -> sb.append(p.getKey()).append("=").append(p.getValue()).append("\n"));
        dumpAppData(sb, delegate);
    }


    private void dumpMiddlewareInfos(T delegate) throws IOException, InterruptedException {
        addSection("MIDDLEWARES");
        // Module path and initialisation state come from the delegate's smart card service.
        sb.append("IDGo800 Module Path = ").append(delegate.getSmartCardService().getModulePath()).append("\n");
        sb.append("Module Initialized ? ").append(delegate.getSmartCardService().isModuleInitialized()).append("\n");
        // Each detector writes its own subsection and only checks whether library files exist;
        // nothing is loaded.
        detectAladdin();
        detectGemaltoClassic();
        detectGemaltoDotNet();
        detectMorphoYpsID();
    }

    private void detectAladdin() {
        addSubSection("Aladdin");
        if(isWin()) {
            String sysdir = System.getenv("WINDIR");
            // For example, a WINDIR of C:\Windows gives C:\Windows\system32\eTpkcs11.dll.
            checkFile(sysdir + WinAladdinPath);
        }
        else if(isMac()){
            checkFile(MacAladdingPath);
        }
        else{
            sb.append("Aladdin not supported by this environment\n");
        }
    }


    private void detectGemaltoClassic() throws IOException, InterruptedException {
        addSubSection("Gemalto Classic");
        if(isWin()) {
            // A null result means the query output held no tab, so only the "Checking Registry"
            // line appears.
            String path = readRegistry(WinGemaltoClassicRegistryPath, WinGemaltoClassicRegistryKey);
            if(Objects.nonNull(path)){
                checkFile(path);
            }
        }
        else{
            sb.append("Gemalto Classic not supported by this environment\n");
        }

    }

    private void detectGemaltoDotNet(){
        addSubSection("Gemalto .NET");
        if(isWin()) {
            String sysdir = System.getenv("ProgramFiles");
            // Both install locations are checked independently, and each result is reported.
            checkFile(sysdir + DotNet22Path);
            checkFile(sysdir + DotNet21Path);
        }
        else if(isMac()){
            checkFile(MacDotNetPath);
        }
        else{
            sb.append("DotNet not supported by this environment\n");
        }
    }

    private void detectMorphoYpsID() {
        addSubSection("Morpho YpsID");
        if(isWin()) {
            checkFile(System.getenv("WINDIR") + WinMorphoPath);
        }
        else{
            sb.append("Morpho not supported by this environment\n");
        }
    }


    private void dumpSlots(T delegate) throws TokenException {
        addSection("SLOTS");
        // Errors here are only logged: a failing slot skips just its own line, and a failure to
        // list slots leaves the section empty.
        try {
            delegate.getSmartCardService().getSlots().forEach(s -> {
                try {
                    sb.append(s.getSlotInfo().toString()).append("\n");
                } catch (TokenException e1) {
                    LOGGER.error("Error while getting slot info", e1);
                }
            });
        } catch (Exception e) {
            LOGGER.error("Error while getting slots", e);
        }

    }


    private void dumpTokens(T delegate) throws TokenException {
        addSection("TOKENS");
        // Errors for each token are caught inside the lambda so one faulty token does not stop the
        // rest; a failure of getTokens itself propagates out of generate.
        delegate.getSmartCardService().getTokens().stream().forEach(t -> {
            try {
                sb.append("----> Token: ").append(t.getTokenInfo().getLabel()).append("\n");
                sb.append(t.getTokenInfo().toString()).append("\n");
                Optional<String> identity = t.getIdentity();
                // A missing identity is printed as the literal text "null".
                sb.append("Token UUID = ").append(identity.isPresent() ? identity.get() : "null").append("\n");
                try {
                    sb.append("Token activated ? ").append(t.isActivated()).append("\n");
                } catch (PKCS11Token.UnknownTokenException e) {
                    sb.append("Token activated ? ").append("Unknown smartcard").append("\n");
                }

                sb.append("Token Locked ? ").append(t.isUserPINLocked()).append("\n");

                // Uses the unfiltered list, so every certificate on the token is dumped.
                List<X509Certificate> certs = certificateService.listCertificate(t);
                sb.append(MessageFormat.format("Found {0} certificates on smartcard", certs.size())).append("\n");
                certs.forEach(c -> {
                    addSubSection("Certificate: " + c.getSubjectDN().getName());
                    sb.append(c.toString()).append("\n");
                    try {
                        // The PEM form follows the toString dump; a conversion failure prints a
                        // stack trace and skips only the PEM.
                        sb.append(PKIUtils.x509CertificateToPem(c));
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                });
            }catch(Exception e){
                LOGGER.error("Error while getting smartcard information", e);
            }
        });
    }

    private void dumpATR(T delegate) throws CardException {
        addSection("ATRs");
        List<PCSCReader> readers = delegate.getSmartCardService().getPCSCReaders(false);
        readers.stream().forEach(r -> {
            // printHexBinary gives uppercase hex, so ATR bytes 0x3B 0x7F print as 3B7F; a reader
            // with no card prints "empty".
            String atr = r.isTokenPresent() ? DatatypeConverter.printHexBinary(r.getTokenAtr()) : "empty";
            sb.append("READER {").append(r.getName()).append("} = ").append(atr).append("\n");
        });

    }

    private void addSection(String name){
        // The name is a format argument, not part of the pattern, so quotes or braces in it are
        // printed as they are.
        sb.append(MessageFormat.format("------------------------ {0} ------------------------\n", name));
    }

    private void addSubSection(String name){
        sb.append(MessageFormat.format("---- {0} ----\n", name));
    }

    private boolean isWin(){
        return os.contains(OS_NAME_WINDOWS);
    }

    private boolean isMac() {
        return os.contains(OS_NAME_MAC);
    }

    private boolean isLinux() {
        return os.contains(OS_NAME_LINUX);
    }


    /**
     * Records the path and whether it exists; the result is also returned.
     */
    private boolean checkFile(String path) {
        File file = new File(path);
        sb.append("Checking Path = ").append(path).append("\n");
        boolean exist = file.exists();
        sb.append("File exists ? ").append(exist).append("\n");
        return exist;
    }

    private String readRegistry(String location, String key) throws IOException, InterruptedException {
        sb.append("Checking Registry = ").append(location).append(" = ").append(key).append("\n");
        Process process = Runtime.getRuntime().exec("reg query \"" + location + "\" /v " + key);
        // Standard output is drained on its own thread while waitFor runs, and join ensures all of
        // it has been read before getResult is called.
        StreamReader reader = new StreamReader(process.getInputStream());
        reader.start();
        process.waitFor();
        reader.join();
        String output = reader.getResult();
        // Without a tab the output holds no value data, so nothing is returned.
        if (!output.contains("\t")) {
            return null;
        }
        // The last tab-separated field is the data, so a line such as
        // "Pkcs#11Name\tREG_SZ\tC:\lib.dll\r\n" yields C:\lib.dll after trim.
        String[] parsed = output.split("\t");
        return parsed[parsed.length-1].trim();
    }


    /**
     * Thread that copies an input stream into a string until end of stream.
     */
    static class StreamReader extends Thread {

        private InputStream is;

        private StringWriter sw= new StringWriter();

        public StreamReader(InputStream is) {
            this.is = is;
        }

        @Override
        public void run() {
            try {
                int c;
                // Each byte is written as one char until read returns -1; an IOException ends the
                // copy and keeps what was read so far.
                while ((c = is.read()) != -1) {
                    sw.write(c);
                }
            }
            catch (IOException e) {

            }
        }

        /**
         * Complete only after the thread has finished, which is why readRegistry joins it first.
         */
        public String getResult() {
            return sw.toString();
        }
    }
}
