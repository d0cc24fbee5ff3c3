/*
 * Starts the JavaFX client, hands the base application its Spring configuration class, name and
 * icon, and fills in the steps that set up services, the server connection and the user's
 * smart-card token. Token discovery always goes through getValidTokens, which keeps only tokens
 * the TokenVerifier accepts. Zero tokens lead to the insertion view, exactly one becomes the
 * shared userToken and the main controller routes, and more than one shows an error. The token
 * insertion and removal handlers re-run this choice and keep userToken current. The start-action
 * methods of the delegate interface simply forward to the main controller.
 */
package com.ixlalor.certeurope.trustedkeymanager;

import com.ixlalor.certeurope.framework.client.ClientApplication;
import com.ixlalor.certeurope.framework.client.controller.util.MsgController;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.token.IPKCS11Token;
import com.ixlalor.certeurope.framework.client.smartcard.service.SmartCardServiceError;
import com.ixlalor.certeurope.framework.client.utils.exception.InitializationException;
import com.ixlalor.certeurope.framework.client.utils.exception.InvalidVersionException;
import com.ixlalor.certeurope.ra.api.common.IClientConfigurationOperations;
import com.ixlalor.certeurope.ra.api.common.IRaTools;
import com.ixlalor.certeurope.ra.api.common.UnReachableToolsApiException;
import com.ixlalor.certeurope.ra.client.user.IRaUser;
import com.ixlalor.certeurope.trustedkeymanager.configuration.SpringApplicationConfig;
import com.ixlalor.certeurope.trustedkeymanager.configuration.TrustedKeyManagerProperties;
import com.ixlalor.certeurope.trustedkeymanager.controller.InsertionController;
import com.ixlalor.certeurope.trustedkeymanager.controller.MainController;
import com.ixlalor.certeurope.trustedkeymanager.controller.activation.md840.ActivationController;
import com.ixlalor.certeurope.trustedkeymanager.service.ServiceManager;
import com.ixlalor.certeurope.trustedkeymanager.util.TokenVerifier;
import com.ixlalor.certeurope.trustedkeymanager.util.exception.TokenDetectionException;

import iaik.pkcs.pkcs11.TokenException;

import java.security.cert.CertificateException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.scene.image.Image;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrustedKeyManager extends ClientApplication<MainController> implements TrustedKeyManagerDelegate {
    private static final Logger LOGGER = LoggerFactory.getLogger(TrustedKeyManager.class);
    private ServiceManager serviceManager;
    /**
     * The single verified token in use. It is null before one is chosen and after its slot is
     * removed, and getUserToken exposes it as an Optional.
     */
    private IPKCS11Token userToken;

    /**
     * Launches the JavaFX application.
     *
     * @param args the command line arguments
     */
    public static void main(final String[] args) {
        // JavaFX's launch builds the application instance and runs its lifecycle, returning only
        // once the application exits.
        launch(args);
    }

    protected Class getConfigurationClass() {
        return SpringApplicationConfig.class;
    }

    protected String getApplicationName() {
        return "Trusted Key Manager";
    }

    protected Image getApplicationImage() {
        // A "file:" URL is resolved against the process working directory, not the classpath.
        return new Image("file:resources/images/certificate_32x32.png");
    }

    @Override
    public ServiceManager getServiceManager() {
        return serviceManager;
    }

    /**
     * Asks the server's client configuration whether this client version is deprecated. Callers
     * see only two failures: InvalidVersionException for a deprecated version, or
     * UnReachableToolsApiException with key version.uncheckable for anything else, including a
     * failed bean lookup or server call.
     */
    public void checkVersion() {
        try {
            final IRaTools raTools = applicationContext.getBean(IRaTools.class);
            final IClientConfigurationOperations operations = raTools.getClientConfigurationOperations();

            if (operations.isDeprecated()) {
                // A missing download URL or new version number is passed on as an empty string.
                throw new InvalidVersionException(operations.getDownloadURL().orElse(""), operations.getNewVersion()
                        .orElse(""), "version.deprecated");
            }
        } catch (final Exception e) {
            // The catch block also catches the InvalidVersionException thrown just above, so
            // without this check a deprecated version would be reported as an unreachable server.
            if (InvalidVersionException.class.isInstance(e)) {
                throw e;
            } else {
                throw new UnReachableToolsApiException("version.uncheckable");
            }
        }
    }

    protected void initServices() throws InitializationException {
        // serviceManager must be set here before getServiceManager or handleTokenRemoved use it.
        serviceManager = applicationContext.getBean("serviceManager", ServiceManager.class);
        diagnosticService = serviceManager.getDiagnosticService();

    }

    protected void initConnection() {
        final IRaUser raUser = applicationContext.getBean("raUserTemplate", IRaUser.class);
        raUser.init();
    }

    /**
     * Token exceptions abort initialization with InitializationException, while detection errors
     * only show an error message and let startup continue.
     */
    protected void initTokens() throws InitializationException {
        try {
            final List<IPKCS11Token> tokenList = getValidTokens();

            if (tokenList.isEmpty()) {
                startView(InsertionController.class);
            } else if (tokenList.size() == 1) {
                userToken = tokenList.get(0);
                getMainController().route();
            } else {
                LOGGER.debug("Too many tokens: " + tokenList.size());
                stopAndShowError("error.tooManyTokens");
            }
        } catch (final TokenException e) {
            LOGGER.error("Token Exception when initializing tokens", e);
            throw new InitializationException("cannotInitializeToken");
        } catch (final TokenDetectionException tde) {
            LOGGER.error("Error while loading Token", tde);
            stopAndShowError("error.cannotGetTokenInfo");
        }
    }

    /**
     * Switches to the insertion view first so the error appears over it; the message has no back
     * button and hidden buttons.
     */
    private void stopAndShowError(final String messageKey) {
        startView(InsertionController.class);
        MsgController.ButtonConfigurer ok = MsgController.buttonConfigurer().goBack(false).visibility(false);
        getMainController().showError(translate(messageKey), ok);
    }

    /**
     * Builds a new verifier for each call and configures it from the properties bean. For example,
     * three detected tokens of which one passes give a list of one.
     */
    private List<IPKCS11Token> getValidTokens() throws TokenDetectionException, TokenException {
        final TokenVerifier tokenVerifier = new TokenVerifier();
        final TrustedKeyManagerProperties properties =
                (TrustedKeyManagerProperties) applicationContext.getBean("trustedKeyManagerProperties");

        tokenVerifier.init(properties);

        return this.getSmartCardService().getTokens().stream().filter(tokenVerifier::verify)
                .collect(Collectors.toList());
    }

    @Override
    public void onInitializationComplete() {
        super.onInitializationComplete();
        // If the base class reports initialization incomplete, the server could not be reached,
        // and the user is told to relaunch with no buttons offered.
        if (!isInitialized()) {
            getMainController().showError(translate("error.cannotConnectWithServer"),
                    translate("error.plsRelaunchTKM"), MsgController.buttonConfigurer().visibility(false));
        }
    }

    private void handleToken(final IPKCS11Token userToken) throws TokenException, CertificateException {
        getMainController().route();
    }

    @Override
    public Optional<IPKCS11Token> getUserToken() {
        return Optional.ofNullable(userToken);
    }

    @Override
    public void startActions() {
        getMainController().startActions();
    }

    @Override
    public void startActivation(final ActivationController.Mode mode) {
        getMainController().startActivation(mode);
    }

    @Override
    public void startChangePin() {
        try {
            // Logs the current token out before the change-PIN view starts; a logout failure is
            // only logged and the view still opens.
            getUserToken().get().logout();
        } catch (TokenException e) {
            LOGGER.error("Error while logging out", e);
        }
        getMainController().startChangePin();
    }

    @Override
    public void startRenew() {
        getMainController().startRenew();
    }

    /**
     * slotId is not used: every inserted card causes a full rescan, with the same branches as
     * initTokens. Every failure here shows cannotGetTokenInfo instead of throwing.
     */
    public void handleTokenInserted(final Long slotId) {
        getMainController().startThrobber();
        List<IPKCS11Token> tokenList = null;
        try {
            tokenList = getValidTokens();
            if (tokenList.isEmpty()) {
                startView(InsertionController.class);
            } else if (tokenList.size() == 1) {
                userToken = tokenList.get(0);
                getMainController().route();
            } else {
                // There is more than one token
                stopAndShowError("error.tooManyTokens");
            }
        } catch (final TokenException e) {
            LOGGER.error("Error while getting PKCS11Token list", e);
            stopAndShowError("error.cannotGetTokenInfo");
        } catch (TokenDetectionException tde) {
            LOGGER.error("Error while loading Token", tde);
            stopAndShowError("error.cannotGetTokenInfo");
        } catch (final Exception e) {
            LOGGER.error("Error while getting PKCS11Token", e);
            stopAndShowError("error.cannotGetTokenInfo");
        }
        // Reached on every path, since the catch blocks above include Exception, so the throbber
        // never stays running.
        getMainController().stopThrobber();
    }

    public void handleTokenRemoved(final Long slotId) {
        // With no current token, or when another slot changed, the choice is re-run through
        // initTokens and its failures are only logged.
        if (Objects.nonNull(userToken)) {
            if (userToken.getSlotId() == slotId) {
                try {
                    // logout token service when removing userToken
                    getServiceManager().getTokenService().logout();
                    getUserToken().get().logout();
                } catch (TokenException e) {
                    LOGGER.error("Error while logging out", e);
                }
                userToken = null;
                startView(InsertionController.class);
            } else {
                try {
                    initTokens();
                } catch (InitializationException e) {
                    LOGGER.error("Error while initializing token", e);
                }
            }
        } else {
            try {
                initTokens();
            } catch (final InitializationException ie) {
                LOGGER.error("Error while initializing token", ie);
            }
        }
    }

    public void handleTokenError(final SmartCardServiceError error) {
        MsgController.ButtonConfigurer ok = MsgController.buttonConfigurer().visibility(true);
        // The error's description is used as an i18n key, and unlike stopAndShowError the button
        // stays visible.
        getMainController().showError(getI18nService().translate(error.getDescription()), ok);
    }

}
