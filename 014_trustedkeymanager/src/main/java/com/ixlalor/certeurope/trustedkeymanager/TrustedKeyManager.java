/*
 * Starts the Trusted Key Manager JavaFX client and selects the smart card token the user works
 * with. `main` points smartcardio at the PC/SC framework on macOS and then launches the app. The
 * overridden init hooks take the `ServiceManager` and diagnostic service from the Spring context,
 * initialise the RA user template and choose a token. Each token lookup runs the smart card
 * service's tokens through a `TokenVerifier` built from the properties bean. With none the
 * insertion view is shown, with one it becomes `userToken` and the main controller routes, and
 * with more an error is shown. Insert, remove and error events repeat this selection, and the
 * delegate methods forward to the main controller.
 */
package com.ixlalor.certeurope.trustedkeymanager;

import com.ixlalor.certeurope.framework.client.ApplicationDelegate;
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
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({ "PMD.DoNotUseThreads", "PMD.LawOfDemeter", "PMD.AvoidCatchingGenericException" })
public class TrustedKeyManager extends ClientApplication<MainController> implements TrustedKeyManagerDelegate {

    private static final Logger LOGGER = LoggerFactory.getLogger(TrustedKeyManager.class);

    private ServiceManager serviceManager;
    // Holds the one verified token that was selected; it is cleared when that token's slot is
    // removed.
    private IPKCS11Token userToken;

    @Override
    public void start(Stage primaryStage) throws Exception {

        // The icon comes from the classpath, and `requireNonNull` makes a missing resource fail
        // with a `NullPointerException` before `super.start` runs.
        primaryStage.getIcons().add(new Image(Objects.requireNonNull(getClass().getResourceAsStream("/images/app_icon.png"))));
        super.start(primaryStage);
    }

    public static void main(String[] args) {

        final String osName = System.getProperty("os.name");
        // The property is set before `launch` so the PC/SC library path is in place before any
        // smart card access starts.
        if (osName.contains("Mac OS X")) {
            LOGGER.info("Mac OS detected !");
            System.setProperty("sun.security.smartcardio.library",
                               "/System/Library/Frameworks/PCSC.framework/Versions/Current/PCSC");
        }

        launch(args);
    }

    @Override
    protected Class getConfigurationClass() {
        return SpringApplicationConfig.class;
    }

    @Override
    protected String getApplicationName() {
        return "Trusted Key Manager";
    }

    @Override
    protected Image getApplicationImage() {
        // A `file:` URL resolves against the working directory, unlike the classpath icon used in
        // `start`.
        return new Image("file:resources/images/certificate_32x32.png");
    }

    @Override
    public ServiceManager getServiceManager() {
        return serviceManager;
    }

    // Returns quietly when the check is disabled in the properties. Otherwise it asks the RA tools
    // client configuration whether this version is deprecated; `InvalidVersionException` gets the
    // download URL and new version, or empty strings when they are absent.
    public void checkVersion() {

        final TrustedKeyManagerProperties properties = applicationContext.getBean(TrustedKeyManagerProperties.class);
        if (!properties.isCheckVersionEnabled()) {
            LOGGER.info("Check version is disabled.");
            return;
        }
        try {
            LOGGER.info("Checking version...");
            final IRaTools raTools = applicationContext.getBean(IRaTools.class);
            final IClientConfigurationOperations operations = raTools.getClientConfigurationOperations();
            if (operations.isDeprecated()) {
                LOGGER.error("Version is deprecated.");
                throw new InvalidVersionException(operations.getDownloadURL().orElse(""), operations.getNewVersion().orElse(""),
                        "version.deprecated");
            }
        } catch (final Exception e) {
            // The catch also receives the `InvalidVersionException` thrown above, so it is
            // rethrown unchanged here. Without this check it would be replaced by the unreachable
            // error.
            if (InvalidVersionException.class.isInstance(e)) {
                LOGGER.error("Version is invalid.");
                throw e;
            }
            // Any other failure, such as the bean lookup or the remote call, becomes
            // `version.uncheckable` and the original exception is not attached.
            throw new UnReachableToolsApiException("version.uncheckable");
        }
    }

    @Override
    protected void initServices() throws InitializationException {
        // `getServiceManager` returns null until this has run.
        serviceManager = applicationContext.getBean("serviceManager", ServiceManager.class);
        diagnosticService = serviceManager.getDiagnosticService();

    }

    @Override
    protected void initConnection() {

        applicationContext.getBean("raUserTemplate", IRaUser.class).init();
    }

    @Override
    protected void initTokens() throws InitializationException {
        try {
            // Zero verified tokens shows the insertion view, exactly one is stored and routed, and
            // two or more shows `error.tooManyTokens`.
            List<IPKCS11Token> tokenList = getValidTokens();

            if (tokenList.isEmpty()) {
                startView(InsertionController.class);
            } else if (tokenList.size() == 1) {
                this.userToken = tokenList.get(0);
                getMainController().route();
            } else {
                LOGGER.debug("Too many tokens: " + tokenList.size());
                stopAndShowError("error.tooManyTokens");
            }
        } catch (final TokenException e) {
            LOGGER.error("Token Exception when initializing tokens", e);
            throw new InitializationException("cannotInitializeToken");
        } catch (final TokenDetectionException e) {
            LOGGER.error("Error while loading Token", e);
            stopAndShowError("error.cannotGetTokenInfo");
        }
    }

    // Switches to the insertion view first, so the translated error appears over it with the back
    // button off and the buttons hidden.
    private void stopAndShowError(String messageKey) {
        startView(InsertionController.class);

        MsgController.ButtonConfigurer ok = MsgController.buttonConfigurer().goBack(false).visibility(false);
        getMainController().showError(translate(messageKey), ok);
    }

    // A fresh verifier is initialised from the properties bean on every call. Tokens that pass
    // `verify` are kept in the order the smart card service returns them.
    private List<IPKCS11Token> getValidTokens() throws TokenDetectionException, TokenException {

        TokenVerifier tokenVerifier = new TokenVerifier();
        TrustedKeyManagerProperties properties = (TrustedKeyManagerProperties) this.applicationContext.getBean(
                "trustedKeyManagerProperties");

        tokenVerifier.init(properties);
        return getSmartCardService().getTokens().stream()
                .filter(tokenVerifier::verify)
                .collect(Collectors.toList());
    }

    @Override
    public void onInitializationComplete() {
        super.onInitializationComplete();

        // After the base completion step, an uninitialised app shows a two-part error with no
        // buttons.
        if (!isInitialized()) {
            getMainController()
                    .showError(translate("error.cannotConnectWithServer"), translate("error.plsRelaunchTKM"),
                               MsgController.buttonConfigurer().visibility(false));
        }
    }

    private void handleToken(IPKCS11Token userToken) throws TokenException, CertificateException {

        getMainController().route();
    }

    @Override
    public Optional<IPKCS11Token> getUserToken() {
        // Empty before any token is selected and after the selected token is removed.
        return Optional.ofNullable(userToken);
    }

    @Override
    public void startActions() {

        getMainController().startActions();
    }

    @Override
    public void startActivation(ActivationController.Mode mode) {
        getMainController().startActivation(mode);
    }

    @Override
    public void startChangePin() {
        try {
            // Needs a selected token, since `get()` on an empty `Optional` throws
            // `NoSuchElementException`. A logout failure is only logged, and the PIN change starts
            // anyway.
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

    // Uses the same selection as `initTokens`, but every failure, `TokenException` included,
    // becomes `error.cannotGetTokenInfo` instead of being thrown. All exceptions are caught, so
    // the throbber started here is always stopped.
    @SuppressWarnings("unchecked")
    public void handleTokenInserted(Long slotId) {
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
                stopAndShowError("error.tooManyTokens");
            }
        } catch (final TokenException e) {
            LOGGER.error("Error while getting PKCS11Token list", e);
            stopAndShowError("error.cannotGetTokenInfo");
        } catch (final TokenDetectionException e) {
            LOGGER.error("Error while loading Token", e);
            stopAndShowError("error.cannotGetTokenInfo");
        } catch (final Exception e) {
            LOGGER.error("Error while getting PKCS11Token", e);
            stopAndShowError("error.cannotGetTokenInfo");
        }

        getMainController().stopThrobber();
    }

    // If the removed slot holds the selected token, it logs out of the token service and the
    // token, clears `userToken` and shows the insertion view. In every other case it reruns
    // `initTokens` on the tokens that remain and logs `InitializationException` instead of
    // propagating it.
    public void handleTokenRemoved(Long slotId) {
        if (Objects.nonNull(this.userToken)) {
            if (this.userToken.getSlotId() == slotId) {
                try {
                    getServiceManager().getTokenService().logout();
                    this.getUserToken().get().logout();
                } catch (TokenException e) {
                    LOGGER.error("Error while logging out", e);
                }
                this.userToken = null;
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
            } catch (InitializationException e) {
                LOGGER.error("Error while initializing token", e);
            }
        }
    }

    public void handleTokenError(SmartCardServiceError error) {
        // Buttons are left visible, unlike the hidden ones in `stopAndShowError`.
        MsgController.ButtonConfigurer ok = MsgController.buttonConfigurer().visibility(true);
        getMainController().showError(getI18nService().translate(error.getDescription()), ok);
    }
}
