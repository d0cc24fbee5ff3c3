/*
 * Chooses the first screen for the smart card token held by the main controller. run stores the
 * controller, delegate, token and StdTokenService in fields that every later step reads, then
 * finds the token's certificates issued by a CA in the configured trust store. For an IAS-ECC
 * token, an all-expired set ends on an expiry error; otherwise the renew option is set. For any
 * other token, the all-expired result goes to the token service. route then sends an activated
 * token to the main actions and an unactivated one to IAS or standard activation, with handleError
 * covering unknown tokens.
 */
package com.ixlalor.certeurope.trustedkeymanager.service.impl;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.ixlalor.certeurope.framework.client.controller.util.MsgController;
import com.ixlalor.certeurope.framework.client.service.CertificateService;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.IPKCS11Token;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.PKCS11Token;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.iasecc.PKCS11TokenIASECC;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.idprimemd840.PKCS11TokenIDPrimeMD840;
import com.ixlalor.certeurope.trustedkeymanager.TrustedKeyManagerDelegate;
import com.ixlalor.certeurope.trustedkeymanager.configuration.TrustedKeyManagerProperties;
import com.ixlalor.certeurope.trustedkeymanager.controller.MainController;
import com.ixlalor.certeurope.trustedkeymanager.controller.activation.md840.ActivationController;
import com.ixlalor.certeurope.trustedkeymanager.service.RAService;
import com.ixlalor.certeurope.trustedkeymanager.util.KeyStoreLoader;
import com.ixlalor.certeurope.trustedkeymanager.util.certificate.CertUtil;

import iaik.pkcs.pkcs11.TokenException;

import java.io.FileNotFoundException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Routing manager
 */
@Service
public class RouteManager {

    /**
     * Long date in the default locale, used with TIME_FORMAT to show when the latest CA-issued
     * certificate expired.
     */
    private static final DateFormat DATE_FORMAT = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());

    private static final DateFormat TIME_FORMAT = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());

    private static final Logger LOGGER = LoggerFactory.getLogger(RouteManager.class);

    @Autowired
    private RAService raService;

    @Autowired
    private CertificateService certificateService;

    @Autowired
    private TrustedKeyManagerProperties properties;

    /**
     * The four fields below are null until run sets them; a later run call replaces them all.
     */
    private IPKCS11Token token;

    private MainController controller;

    private TrustedKeyManagerDelegate delegate;

    private StdTokenService tokenService;

    /**
     * Executes loading treatment on the token
     *
     * @param mainController Main controller
     */
    public void run(MainController mainController) {
        // Fails with IllegalArgumentException when the delegate holds no token, before any field
        // is overwritten.
        Preconditions.checkArgument(mainController.delegate.getUserToken().isPresent());

        controller = mainController;
        delegate = mainController.delegate;
        token = delegate.getUserToken().get();
        // The cast requires the delegate's token service to be a StdTokenService, whose
        // setAllCertificatesExpired the non-IAS path calls.
        tokenService = (StdTokenService) delegate.getServiceManager().getTokenService();

        // Any token that is not IAS-ECC, including types other than MD840, takes the MD840 path.
        if (PKCS11TokenIASECC.class.isInstance(token)) {
            try {
                handleIASToken();
            } catch (Exception e) {
                LOGGER.error("Error while trying to read information from IAS Token", e);
                // Guava rethrows unchecked exceptions as they are and wraps checked ones in a
                // RuntimeException, so the caller of run sees the failure after it is logged.
                Throwables.propagate(e);
            }
        } else {
            try {
                handleMD840Token();
            } catch (Exception e) {
                LOGGER.error("Error while trying to read information from MD840 Token", e);
                Throwables.propagate(e);
            }
        }
    }


    /**
     * Records whether every CA-issued certificate has expired, then routes; with no CA-issued
     * certificate the token service flag is left as it was.
     */
    private void handleMD840Token() throws CertificateException, NoSuchAlgorithmException, KeyStoreException, TokenException, FileNotFoundException, NoSuchProviderException {
        List<X509Certificate> certsCA = getX509Certificates();
        if (!certsCA.isEmpty()) {
            Date now = new Date();
            boolean allExpired = true;
            for (X509Certificate x509c : certsCA) {
                // One certificate whose end date is still ahead is enough: with end dates 30 days
                // ago and 10 days ahead, the loop stops at the second and the flag is false.
                if (x509c.getNotAfter().after(now)) {
                    allExpired = false;
                    break;
                }
            }
            tokenService.setAllCertificatesExpired(allExpired);
            route();
            return;
        }
        route();
    }


    /**
     * Each trust store alias's CA certificate is matched against the certificates not yet matched,
     * and the matches move from certs to certsCA, so no certificate is counted twice. With three
     * certificates, where alias A matches two and alias B matches one, a third alias is never
     * read. Unmatched certificates are dropped, and an empty token skips loading the trust store.
     */
    private List<X509Certificate> getX509Certificates() throws CertificateException, TokenException {
        List<X509Certificate> certsCA = new LinkedList<>();
        List<X509Certificate> certs = delegate.getServiceManager().getCertificateService().listCertificate(token);
        if (!certs.isEmpty()) {
            try {
                KeyStore caKeyStore = KeyStoreLoader.load(properties.getTokenTrustStorePath(),
                        properties.getTokenTrustStorePassword());
                Enumeration<String> caAliases = caKeyStore.aliases();
                while (caAliases.hasMoreElements() && !certs.isEmpty()) {
                    String alias = caAliases.nextElement();
                    X509Certificate caCertificate = (X509Certificate) caKeyStore.getCertificate(alias);
                    List<X509Certificate> validCertificates = CertUtil.getCertsWithAppropriateCA(certs, caCertificate);
                    certsCA.addAll(validCertificates);
                    certs.removeAll(validCertificates);
                }
            } catch (Exception e) {
                // Any failure while loading or matching is rethrown unchecked; listCertificate
                // above is outside this try and keeps its own exception types.
                throw new RuntimeException("Error while loading keystore !", e);
            }
        }
        return certsCA;
    }

    /**
     * Runs the same expiry check as the MD840 path, but an all-expired set ends on an error screen
     * instead of routing.
     */
    private void handleIASToken() throws CertificateException, KeyStoreException, TokenException {
        List<X509Certificate> certsCA = getX509Certificates();

        if (!certsCA.isEmpty()) {
            Date now = new Date();
            boolean allExpired = true;
            for (X509Certificate x509c : certsCA) {
                if (x509c.getNotAfter().after(now)) {
                    allExpired = false;
                    break;
                }
            }

            if (allExpired) {
                // Sorting by end date, newest first, picks the certificate that expired last: of
                // two that expired 30 and 5 days ago, the one from 5 days ago is shown.
                X509Certificate expired = certsCA.stream().
                        sorted((c1, c2) -> c2.getNotAfter().compareTo(c1.getNotAfter())).
                        collect(Collectors.toList()).get(0);
                // The translated details template takes the date as its first argument and the
                // time as its second.
                controller.showError(
                        delegate.translate("error.expired"),
                        MessageFormat.format(
                                delegate.translate("error.expiredDetails"),
                                DATE_FORMAT.format(expired.getNotAfter()),
                                TIME_FORMAT.format(expired.getNotAfter())
                        ),
                        MsgController.buttonConfigurer().
                                visibility(false)
                );
                // Returning here skips routing, so the expiry error stays on screen.
                return;
            }

            // At least one CA-issued certificate is still valid here, so the renew option is
            // offered.
            delegate.getMainController().setRenewActivated(true);
            route();
            return;
        }

        // A token with no CA-issued certificate still routes, but without the renew option.
        delegate.getMainController().setRenewActivated(false);
        route();
    }

    /**
     * Any exception escaping handleToken, such as a TokenException raised while handling an
     * earlier error, is logged and shown as the generic unknown error.
     */
    private void route() {
        try {
            handleToken(token);
        } catch (Exception e) {
            LOGGER.error("Error while routing token", e);
            controller.showError(delegate.translate("error.unknownError"));
        }
    }

    private MainController getController() {
        return controller;
    }

    private TrustedKeyManagerDelegate getDelegate() {
        return delegate;
    }

    /**
     * An activated token goes to the main actions whatever its type. Otherwise IAS-ECC tokens get
     * their own activation flow and all others the standard one. Exceptions from isActivated or
     * the routing calls go to handleError.
     */
    private void handleToken(IPKCS11Token token) throws TokenException {
        try {
            if (token.isActivated()) {
                routeToMain();
            } else if (PKCS11TokenIASECC.class.isInstance(token)) {
                routeToIasActivation();
            } else {
                routeToActivation();
            }
        } catch (Exception e) {
            handleError(e, token);
        }
    }

    private void handleError(Exception e, IPKCS11Token token) throws TokenException {
        // Only an unknown-token exception gets a second look, where the token's certificates
        // decide between the empty-token error and activation by concrete type; any other
        // exception just shows its message.
        if (PKCS11Token.UnknownTokenException.class.isInstance(e)) {
            try {
                if (delegate.getCertificateService().listCertificate(token).isEmpty()) {
                    LOGGER.error("Token is empty", e);
                    controller.showError(
                            delegate.translate("error.tokenEmpty"),
                            MsgController.buttonConfigurer().
                                    visibility(false)
                    ); // show error
                } else if (PKCS11TokenIASECC.class.isInstance(token)) { // activation if token is an IAS token
                    routeToIasActivation();
                } else if (PKCS11TokenIDPrimeMD840.class.isInstance(token)) {
                    routeToActivation();
                } else {
                    routeToUnknown(); // show error
                }
            } catch (CertificateException certExc) {
                // A failure to list certificates is shown with this fixed English text rather than
                // a translated one.
                String errMsg = "Error while trying to check if there's a certificate on the inserted token.";
                LOGGER.error(errMsg, certExc);
                controller.showError(
                        errMsg,
                        MsgController.buttonConfigurer().
                                visibility(false)
                );
            }
        } else {
            controller.showError(
                    e.getMessage(),
                    MsgController.buttonConfigurer().
                            visibility(false)
            ); // show error
        }
    }

    private void routeToMain() {
        controller.startActionsAfterInit();
    }

    private void routeToActivation() {
        controller.startActivation(ActivationController.Mode.ACTIVATION);
    }

    private void routeToIasActivation() {
        controller.startIasActivation();
    }

    /**
     * If reading the serial number fails, a fixed English message is logged and shown in place of
     * the translated one.
     */
    private void routeToUnknown() {
        String msg = delegate.translate("error.unknownToken");

        try {
            controller.showError(
                    MessageFormat.format(msg, token.getTokenInfo().getSerialNumber()), // replace template with token serial number
                    MsgController.buttonConfigurer().
                            visibility(false)
            );
        } catch (TokenException e) {
            String msgErr = "Error while trying to get token serial number for error display";
            LOGGER.error(msgErr, e);
            controller.showError(
                    msgErr,
                    MsgController.buttonConfigurer().
                            visibility(false)
            ); // show error
        }
    }

}
