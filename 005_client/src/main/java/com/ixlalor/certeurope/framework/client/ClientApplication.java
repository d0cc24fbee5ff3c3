/*
 * Bootstraps a JavaFX client application. start builds a Spring context from the subclass's
 * configuration class and loads the root FXML layout. It then runs the subclass's service setup
 * and starts the smart card service. A task built by ClientScheduledService then runs
 * initConnection; on success a version check follows. When that chain ends, success or failure,
 * onInitializationComplete initializes tokens. The initialized, upToDate and
 * isInitializationFinished flags record how far the chain got. The main controller is taken lazily
 * from the FXML loader, so it is usable only after the root layout has loaded.
 */
package com.ixlalor.certeurope.framework.client;

import com.ixlalor.certeurope.framework.client.controller.ApplicationMainController;
import com.ixlalor.certeurope.framework.client.controller.ViewController;
import com.ixlalor.certeurope.framework.client.i18n.ITranslationService;
import com.ixlalor.certeurope.framework.client.service.BaseDiagnosticService;
import com.ixlalor.certeurope.framework.client.service.CheckConfigurationService;
import com.ixlalor.certeurope.framework.client.service.ClientScheduledService;
import com.ixlalor.certeurope.framework.client.service.ICertificateService;
import com.ixlalor.certeurope.framework.client.smartcard.service.SmartCardService;
import com.ixlalor.certeurope.framework.client.smartcard.service.SmartCardServiceDelegate;
import com.ixlalor.certeurope.framework.client.utils.exception.InitializationException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Locale;
import java.util.Objects;

import javafx.application.Application;
import javafx.concurrent.WorkerStateEvent;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Subclasses provide the Spring configuration class, window title and icon, and the token and
 * service initialization hooks.
 */
public abstract class ClientApplication<T extends ApplicationMainController> extends Application implements ApplicationDelegate<T>, SmartCardServiceDelegate {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientApplication.class);

    protected static final String ROOT_LAYOUT_FXML = "/fxml/main.fxml";
    public static final String DEPRECATED_VERSION_ERROR_KEY = "version.deprecated.basic";

    protected ConfigurableApplicationContext applicationContext;
    protected SmartCardService smartCardService;
    protected ITranslationService i18nService;
    private ICertificateService certificateService;

    protected BaseDiagnosticService diagnosticService;

    protected Stage primaryStage;
    protected BorderPane rootLayout;
    protected FXMLLoader loader;

    /**
     * Set once the connection task succeeds, even if the later version check fails.
     */
    private boolean initialized = false;
    private boolean isInitializationFinished = false;
    /**
     * Becomes true only in onVersionCheckSuccess.
     */
    private boolean upToDate = false;

    private T mainController;

    public SmartCardService getSmartCardService() {
        return smartCardService;
    }

    public Stage getPrimaryStage() {
        return primaryStage;
    }

    public ITranslationService getI18nService() {
        return i18nService;
    }

    public ICertificateService getCertificateService() {
        return certificateService;
    }

    public String translate(String key) {
        return i18nService.translate(key);
    }

    protected abstract Class getConfigurationClass();

    protected abstract String getApplicationName();

    protected abstract Image getApplicationImage();

    protected abstract void initTokens() throws InitializationException;

    protected abstract void initServices() throws InitializationException;
	
    /**
     * The order is required: the Spring context supplies the translation bundle that
     * initRootLayout needs, and the root layout must load before getMainController can read the
     * controller from the loader.
     */
    @Override
    public void start(Stage primaryStage) throws Exception {
        LOGGER.debug("Starting Holder Client");

        //Init default locale
        Locale.setDefault(Locale.FRANCE);

        // Runs outside the try, so a failing context or a missing bean propagates out of start
        // instead of being shown as an error.
        initSpringContext();

        try {
            initUI(primaryStage);
            initServices();
            initSmartCardService();

            getMainController().checkConfiguration();

            // The default initConnection does nothing, so unless a subclass overrides it the task
            // does no work before its success or failure handler runs.
            ClientScheduledService.builder(() -> {
                initConnection();//Will be overrided if connection need to be initialized at start
                return null;
            })
                    .onSuccess(o -> onInitializationSuccess())
                    .onFailed(e1 -> onInitializationFailure(e1))
                    .build()
                    .run();
        } catch (InitializationException e) {
            // The exception message becomes a translation key suffix, e.g. a message of "x" looks
            // up "error.x".
            getMainController().showError(getI18nService().translate("error." + e.getMessage()));
        }
    }

    /**
     * initialized is set before the version check runs, so it only reports that the connection
     * step passed.
     */
    protected void onInitializationSuccess() {
        this.initialized = true;
        CheckConfigurationService.builder(this::checkVersion)
                .onSuccess(this::onVersionCheckSuccess)
                .onFailed(this::onVersionCheckFailure)
				.build()
                .checkVersion();
        LOGGER.info("Holder Client Started");
    }

    protected void onInitializationFailure(Throwable e) {
        LOGGER.error("Error while initializing server connection", e);
        onInitializationComplete();
    }

    /**
     * Stops the controller's configuration check before token initialization starts.
     */
    public void onVersionCheckSuccess(WorkerStateEvent e) {
        this.upToDate = true;
        getMainController().stopCheckConfiguration();
        onInitializationComplete();
    }

    /**
     * Tokens are initialized before the configuration error is shown, so isInitializationFinished
     * becomes true on this path too.
     */
    public void onVersionCheckFailure(WorkerStateEvent e) {
        onInitializationComplete();
        getMainController().showConfigurationError(e);
    }

    public void checkVersion() {
        //If not overrided ClientVersion is supported
    }

    protected void initConnection() {
    }

    /**
     * A token failure is caught and shown as an error, and the finished flag is still set, so
     * callers polling isInitializationFinished are not left waiting.
     */
    protected void onInitializationComplete() {
        try {
            this.initTokens();
        } catch (Exception ex) {
            LOGGER.error("Error while initializing tokens", ex);
            getMainController().showError(getI18nService().translate("error.cannotInitializedToken"));
        }
        this.isInitializationFinished = true;
	}
	
    /**
     * The bean names "smartCardService", "translationService" and "certificateService" must exist
     * in the configuration class; the shutdown hook closes the context when the JVM exits.
     */
    private void initSpringContext() {
        applicationContext = new AnnotationConfigApplicationContext(getConfigurationClass());
        applicationContext.registerShutdownHook();
        smartCardService = applicationContext.getBean("smartCardService", SmartCardService.class);
        i18nService = (ITranslationService) applicationContext.getBean("translationService");
        certificateService = (ICertificateService) applicationContext.getBean("certificateService");
    }

    private void initUI(Stage primaryStage) throws InitializationException {
        initPrimaryStage(primaryStage);
        initRootLayout();
        // Called only for its side effect of wiring the controller with this delegate and the i18n
        // service.
        getMainController();
    }

    private void initPrimaryStage(Stage primaryStage) {
        this.primaryStage = primaryStage;
        this.primaryStage.setTitle(getApplicationName());
        this.primaryStage.getIcons().add(getApplicationImage());
    }

    private void initRootLayout() {
        try {
            loader = new FXMLLoader();
            // Relies on ROOT_LAYOUT_FXML and "/css/common.css" being on the classpath.
            loader.setLocation(getClass().getResource(ROOT_LAYOUT_FXML));
            loader.setResources(getI18nService().getBundle());
            rootLayout = loader.load(); //load fxml/main.fxml
            Scene scene = new Scene(rootLayout);

            //Add common css file
            scene.getStylesheets().add(getClass().getResource("/css/common.css").toExternalForm());
            primaryStage.setScene(scene);
            // The window is shown before subclass services and the smart card service start, so
            // the UI is visible while initialization continues.
            primaryStage.setResizable(false);
            primaryStage.show();
        } catch (IOException e) {
            // Wrapped as an unchecked exception, so it is not caught by the
            // InitializationException handler in start.
            throw new UncheckedIOException(e);
        }
    }

    private void initSmartCardService() throws InitializationException {
        // The delegate is set before start so that smart card callbacks reach this application
        // from the first event.
        smartCardService.setDelegate(this);
        smartCardService.start();
    }

    @Override
    public <T extends ViewController> void startView(Class<T> viewClass) {
        getMainController().startView(viewClass, this);
    }

    @Override
    public <T extends ViewController> void showView(Class<T> viewClass) {
        getMainController().showView(viewClass);
    }

    @Override
    public void startThrobber() {
        getMainController().startThrobber();
    }

    @Override
    public T getMainController() {
        // The controller is fetched and wired once; before initRootLayout has created the loader,
        // this call cannot succeed.
        if (Objects.isNull(mainController)) {
            mainController = loader.getController();
            mainController.setDelegate(this);
            mainController.setI18n(getI18nService());
        }

        return mainController;
    }

    @Override
    public void generateDiagnostic() {
        // Any exception from diagnostic generation is logged and swallowed, so callers never see a
        // failure.
        try {
            diagnosticService.generate(this);
        } catch (Exception e) {
            LOGGER.error("Error while generating diagnostic", e);
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isUpToDate() {
        return upToDate;
    }

    @Override
    public boolean isInitializationFinished() {
        return isInitializationFinished;
    }

}
