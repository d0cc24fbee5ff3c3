/*
 * Each construction prepares a SoftHSM2 token for a test. If the SOFTHSM2_CONF file is missing, a
 * minimal configuration is written first. The constructor then loads the library through IAIK and
 * initialises the slot, reusing one whose token already has the label or taking a free one. An SO
 * session sets the user PIN. importKeyAndCertificate then writes a software-made key and a
 * self-signed certificate through SunPKCS11. Tests read slotId and certificate, and module() gives
 * them the program's own module class on the same library.
 */
package com.ixlalor.certeurope.framework.client.smartcard;

import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.module.CustomDriverPaths;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.module.PKCS11ModuleIDGo800;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AuthProvider;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Properties;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * A SoftHSM2 token standing for a card: initialised in this JVM (SoftHSM reads its configuration and token directory
 * once, at the first C_Initialize, so tokens are made in-process on its free slot), holding an RSA key and its
 * certificate (key usages, extended key usages and a CRL distribution point) under the alias {@link #ALIAS}.
 */
public class SoftHsmTestUtil {

    /**
     * The same library path is used for IAIK, for SunPKCS11 and as the Linux driver path of
     * module(), so all three talk to the same tokens.
     */
    public static final String LIBRARY = "/usr/lib/softhsm/libsofthsm2.so";
    public static final String SO_PIN = "12345678";
    public static final String SO_PIN_HEX = "3132333435363738";
    public static final String USER_PIN = "1234";
    public static final String ALIAS = "user";
    public static final String CRL_URL = "http://localhost:8081/crl/ca.crl";

    public final long slotId;
    public final X509Certificate certificate;

    public SoftHsmTestUtil(String label) throws Exception {
        Path conf = Paths.get(System.getenv("SOFTHSM2_CONF"));
        // The configuration is written only when absent. It puts the token store in a tokens
        // directory beside the file and uses the file backend.
        if (!Files.exists(conf)) {
            Path tokens = Files.createDirectories(conf.resolveSibling("tokens"));
            Files.write(conf, ("directories.tokendir = " + tokens + "\nobjectstore.backend = file\n").getBytes());
        }
        Properties properties = new Properties();
        properties.put("PKCS11_NATIVE_MODULE", LIBRARY);
        Module module = IAIKPkcs11.getModule(properties);
        // A token that already has this label is initialised again, so a repeated construction
        // with the same label reuses its slot. Otherwise a slot whose token label is blank is
        // taken.
        Slot slot = findSlot(module, label);
        slot = slot != null ? slot : findSlot(module, "");
        // Initialising the token with the SO PIN erases its objects, so every construction starts
        // from an empty token.
        slot.getToken().initToken(SO_PIN.toCharArray(), label);
        slotId = slot.getSlotID();
        // The slot is looked up again by the new label to get the token after initialisation.
        Token token = findSlot(module, label).getToken();
        // A read-write session is needed for initPIN. Logging out and closing the session leave no
        // SO login behind for the tests.
        Session session = token.openSession(true, true, null, null);
        session.login(Session.UserType.SO, SO_PIN.toCharArray());
        session.initPIN(USER_PIN.toCharArray());
        session.logout();
        session.closeSession();
        certificate = importKeyAndCertificate(label);
    }

    /** The program's module for IDGo 800 cards, its Linux driver path pointed at SoftHSM. */
    public static PKCS11ModuleIDGo800 module() {
        CustomDriverPaths paths = new CustomDriverPaths(CustomDriverPaths.DriverPathType.IDGO800);
        // Only the Linux module path is set, so module() points at SoftHSM only on Linux.
        paths.setModulePathLinux(LIBRARY);
        return new PKCS11ModuleIDGo800(Collections.singletonList(paths));
    }

    /** The slot whose token has this label (a blank label: a free slot), or null. */
    private static Slot findSlot(Module module, String label) throws Exception {
        // getSlotList(true) lists only slots that have a token present. The comparison is an exact
        // match on the label string.
        for (Slot slot : module.getSlotList(true)) {
            if (slot.getToken().getTokenInfo().getLabel().equals(label)) {
                return slot;
            }
        }
        return null;
    }

    private X509Certificate importKeyAndCertificate(String label) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // The key is generated in software at 2048 bits and then imported, rather than generated
        // on the token.
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        X500Name subject = new X500Name("CN=Jean Dupont,O=Example Vendor,C=FR");
        // The certificate is self-signed, with subject and issuer the same. It is valid from now
        // for 86,400,000 ms, which is 24 hours.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(4242),
                new Date(), new Date(System.currentTimeMillis() + 86_400_000L), subject, keyPair.getPublic());
        // The key usage is critical and set to digitalSignature plus nonRepudiation, which is the
        // set PKCS11TokenTest reads back.
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
        builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(
                new KeyPurposeId[] {KeyPurposeId.id_kp_clientAuth, KeyPurposeId.id_kp_emailProtection}));
        // One CRL distribution point holds CRL_URL as a URI.
        builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
            new DistributionPoint(new DistributionPointName(new GeneralNames(
                    new GeneralName(GeneralName.uniformResourceIdentifier, CRL_URL))), null, null)}));
        X509Certificate x509 = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));

        // A SunPKCS11 instance named per label is configured on the same library and slotId, so it
        // writes to the token just initialised.
        AuthProvider sunPkcs11 = (AuthProvider) Security.getProvider("SunPKCS11")
                .configure("--name = setup-" + label + "\nlibrary = " + LIBRARY + "\nslot = " + slotId + "\n");
        KeyStore keyStore = KeyStore.getInstance("PKCS11", sunPkcs11);
        // Loading the PKCS11 key store logs in with the user PIN that the constructor set.
        keyStore.load(null, USER_PIN.toCharArray());
        // Writes the private key and its one-certificate chain under ALIAS. The entry password is
        // null because the token login covers it.
        keyStore.setKeyEntry(ALIAS, keyPair.getPrivate(), null, new Certificate[] {x509});
        // Logs out, so the session state does not carry into the code under test.
        sunPkcs11.logout();
        return x509;
    }
}
