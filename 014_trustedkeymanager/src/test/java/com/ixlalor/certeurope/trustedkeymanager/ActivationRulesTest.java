/*
 * Drives the keyboard and activation views loaded from FXML, with a dynamic proxy standing in for
 * the program. The proxy returns text keys unchanged and records every error shown. The keyboard
 * test types digits by firing the view's own key buttons, then validates. The activation test
 * feeds RA and network failures to the controller and compares the recorded error keys in order. A
 * third test maps card PIN error codes to message codes without any view.
 */
package com.ixlalor.certeurope.trustedkeymanager;

import static com.ixlalor.certeurope.trustedkeymanager.TrustedKeyManagerStartTest.onFxThread;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.utils.PKCS11Message;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.utils.PKCS11Message.ErrorCode;
import com.ixlalor.certeurope.trustedkeymanager.controller.MainController;
import com.ixlalor.certeurope.trustedkeymanager.controller.activation.md840.ActivationController;
import com.ixlalor.certeurope.trustedkeymanager.controller.util.KeyboardController;
import com.ixlalor.certeurope.trustedkeymanager.service.ServiceManager;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.xipki.pkcs11.wrapper.PKCS11Constants;

/**
 * The rules the card jobs rest on: the new PIN's format (keyboard), the messages for the RA's OTP errors (MD840
 * activation) and the classification of the card's PIN errors (login). Needs a display (xvfb-run).
 */
class ActivationRulesTest {

    /**
     * French bundle resolves the %-keys inside the FXML files when they load; texts passed through
     * the delegate stay keys.
     */
    private static final ResourceBundle TEXTS = ResourceBundle.getBundle("i18n/Application", Locale.FRANCE);

    /** Error messages the views showed. */
    private final List<String> shown = new ArrayList<>();

    /** The program as the views see it: texts are their keys, errors are noted. */
    private final TrustedKeyManagerDelegate delegate = (TrustedKeyManagerDelegate) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {TrustedKeyManagerDelegate.class}, (proxy, method, args) -> {
                // Methods are dispatched by name. translate echoes its key, so assertions compare
                // keys. Each getMainController call returns a new controller, but all of them
                // append to the same list. Any other method returns false if it returns boolean,
                // otherwise null.
                switch (method.getName()) {
                case "translate":
                    return args[0];
                case "getServiceManager":
                    return new ServiceManager();
                case "getMainController":
                    return new MainController() {
                        @Override
                        public void showError(String msg, Optional<Runnable> callback) {
                            shown.add(msg);
                        }
                    };
                default:
                    return method.getReturnType() == boolean.class ? false : null;
                }
            });

    @BeforeAll
    static void startFx() {
        // The JavaFX toolkit must be running before any FXMLLoader or control is used.
        TrustedKeyManagerStartTest.startToolkit();
    }

    @Test
    void newPinWhoseThirdDifferenceIsZeroIsRefusedOnlyWhenSettingIt() throws Exception {
        // In every refused PIN the third difference of the digits is zero. For 0149 the
        // differences are 1,3,5, then 2,2, then 0. For 1479 they are 3,3,2, then 0,-1, then -1, so
        // it is accepted.
        for (String weak : List.of("1234", "1111", "9753", "0149")) {
            assertEquals(List.of(), typeOnKeyboard(KeyboardController.Mode.SET, weak), weak);
        }
        assertEquals(List.of("1479"), typeOnKeyboard(KeyboardController.Mode.SET, "1479"));
        // ENTER mode hands the PIN on without the format rule.
        assertEquals(List.of("1234"), typeOnKeyboard(KeyboardController.Mode.ENTER, "1234"));
    }

    /** Types the PIN on the keyboard view and validates it: the PINs handed on (none when refused). */
    private List<String> typeOnKeyboard(KeyboardController.Mode mode, String pin) throws Exception {
        // Loading and driving the view happens on the JavaFX thread, and onFxThread returns the
        // lambda's result to the test.
        return onFxThread(() -> {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/keyboard.fxml"), TEXTS);
            Parent view = loader.load();
            KeyboardController keyboard = loader.getController();
            List<String> accepted = new ArrayList<>();
            keyboard.start(accepted::add, mode, delegate);
            for (char digit : pin.toCharArray()) {
                // Each digit's key is found by the "key" style class and its text, and fire() acts
                // as a click. get() fails if no key shows that digit.
                view.lookupAll(".key").stream().map(Button.class::cast)
                        .filter(key -> key.getText().equals(String.valueOf(digit))).findFirst().get().fire();
            }
            keyboard.handleValidate();
            // The info label holds the format error key when the PIN is refused and is empty when
            // it is accepted.
            assertEquals(accepted.isEmpty() ? "error.invalidPinFormat" : "", ((Label) view.lookup("#info")).getText());
            return accepted;
        });
    }

    @Test
    void otpErrorsOfTheRaAreShownByCause() throws Exception {
        ActivationController activation = onFxThread(() -> {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/activation.fxml"), TEXTS);
            loader.load();
            ActivationController controller = loader.getController();
            controller.start(delegate, ActivationController.Mode.ACTIVATION);
            return controller;
        });
        // The three 401 causes differ only by the message text in the JSON body, which is what the
        // controller tells them apart by.
        for (String message : List.of("Invalid token serial number or OTP", "Expired OTP",
                "Invalid OTP, too many tries")) {
            byte[] body = ("{\"status\":401,\"message\":\"" + message + "\"}").getBytes(StandardCharsets.UTF_8);
            activation.handleFailedAuthentication(
                    HttpClientErrorException.create(HttpStatus.UNAUTHORIZED, "Unauthorized", null, body, null));
        }
        // A connection failure and an unrelated exception fall back to the connection and generic
        // keys. The expected list follows call order because showError appends.
        activation.handleFailedAuthentication(new ResourceAccessException("I/O error"));
        activation.handleFailedAuthentication(new IllegalStateException());
        assertEquals(List.of("error.otpInvalid", "error.activation.otpExpired", "error.activation.otpTooManyTries",
                "error.otpConnection", "error.authenticationFailed"), shown);
    }

    @Test
    void pinErrorsOfTheCardAreClassifiedByTheirCode() {
        // PKCS#11 return codes map to message codes: incorrect PIN, locked PIN, and any other code
        // such as device removed to UNKNOWN_ERROR.
        assertEquals(ErrorCode.WRONG_PIN,
                PKCS11Message.getErrorMessage(new PKCS11Exception(PKCS11Constants.CKR_PIN_INCORRECT)));
        assertEquals(ErrorCode.LOCKED_PIN,
                PKCS11Message.getErrorMessage(new PKCS11Exception(PKCS11Constants.CKR_PIN_LOCKED)));
        assertEquals(ErrorCode.UNKNOWN_ERROR,
                PKCS11Message.getErrorMessage(new PKCS11Exception(PKCS11Constants.CKR_DEVICE_REMOVED)));
    }
}
