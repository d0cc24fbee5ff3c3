package com.ixlalor.certeurope.framework.client;

import com.ixlalor.certeurope.framework.client.controller.ApplicationMainController;
import com.ixlalor.certeurope.framework.client.controller.ViewController;
import com.ixlalor.certeurope.framework.client.i18n.ITranslationService;
import com.ixlalor.certeurope.framework.client.service.ICertificateService;
import com.ixlalor.certeurope.framework.client.service.ICheckConfigurationService;
import com.ixlalor.certeurope.framework.client.smartcard.service.SmartCardService;

import javafx.stage.Stage;

/**
 * Delegate interface used by view controllers.
 * This delegate returns global access to important global services (i18n, certificates, token service) and allow applicative operations such as
 * starting and showing views. This delegate can check the current version to ensure the application is not deprecated.
 */
public interface ApplicationDelegate<T extends ApplicationMainController> extends ICheckConfigurationService {
    Stage getPrimaryStage();

    ITranslationService getI18nService();

    String translate(String key);

    ICertificateService getCertificateService();

    SmartCardService getSmartCardService();

    T getMainController();

    <T extends ViewController> void startView(Class<T> startViewClass);

    <T extends ViewController> void showView(Class<T> startViewClass);

    void startThrobber();

    void generateDiagnostic();

    boolean isInitialized();

    boolean isUpToDate();

    boolean isInitializationFinished();
}
