/*
 * Exercises the form's field classes directly on the JavaFX thread, without the program. Text
 * fields are fed through replaceText, replaceSelection and appendText, the calls that typed input
 * goes through. FieldErrorHandler.applyErrorStyle reports whether a field is in error. The combo
 * box test puts three controls in one scene so that focus traversal has neighbours, attaches
 * SelectKeyComboBoxListener, and fires synthetic KEY_PRESSED events on the combo.
 */
package com.ixlalor.certeurope.trustedkeymanager;

import static com.ixlalor.certeurope.trustedkeymanager.TrustedKeyManagerStartTest.onFxThread;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlalor.certeurope.trustedkeymanager.fieldcontrol.CustomTextField;
import com.ixlalor.certeurope.trustedkeymanager.fieldcontrol.EmailTextField;
import com.ixlalor.certeurope.trustedkeymanager.fieldcontrol.PhoneTextField;
import com.ixlalor.certeurope.trustedkeymanager.fieldcontrol.PostalCodeTextField;
import com.ixlalor.certeurope.trustedkeymanager.fieldcontrol.listener.SelectKeyComboBoxListener;
import com.ixlalor.certeurope.trustedkeymanager.fieldcontrol.util.FieldErrorHandler;

import javafx.collections.FXCollections;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules of the renewal form's fields: typed characters, length, mandatory value and format of the text fields, and
 * the country / OTP combo boxes' typing selection, TAB moves and missing selection. Needs a display (xvfb-run).
 */
class FormRulesTest {

    @BeforeAll
    static void startToolkit() {
        TrustedKeyManagerStartTest.startToolkit();
    }

    @Test
    void textFieldsKeepTheirCharactersAndLengthAndCheckTheirFormat() throws Exception {
        onFxThread(() -> {
            CustomTextField city = new CustomTextField();
            // An empty field counts as missing: true is returned and the "error" class added; the
            // later false shows a filled field passes.
            assertTrue(FieldErrorHandler.applyErrorStyle(city), "mandatory");
            assertTrue(city.getStyleClass().contains("error"));
            // With a maximum of 5, inserting the nine letters of "Marseille" at once keeps the
            // first five, "Marse", instead of refusing the whole insertion.
            city.setMaxLength(5);
            city.replaceText(0, 0, "Marseille");
            assertEquals("Marse", city.getText());
            // A full field still accepts typing over its selection: 5 characters removed, 4
            // inserted, length 4.
            city.selectRange(0, 5);
            city.replaceSelection("Lyon");
            assertEquals("Lyon", city.getText(), "typed over the selection of a full field");
            assertFalse(FieldErrorHandler.applyErrorStyle(city));

            PostalCodeTextField postalCode = new PostalCodeTextField();
            // One letter in "75a" refuses the whole insertion, so the field stays empty rather
            // than holding "75".
            postalCode.replaceText(0, 0, "75a");
            assertEquals("", postalCode.getText(), "digits only");
            // Four digits can be typed but are still flagged; appending a fifth makes validate
            // pass.
            postalCode.replaceText(0, 0, "7501");
            assertTrue(FieldErrorHandler.applyErrorStyle(postalCode), "five digits");
            postalCode.appendText("5");
            assertTrue(postalCode.validate(postalCode.getText()));

            PhoneTextField mobile = new PhoneTextField();
            // validate is called on plain strings: "0612345678" passes and "0112345678" fails;
            // typing "+33" is refused as a whole.
            assertTrue(mobile.validate("0612345678"));
            assertFalse(mobile.validate("0112345678"), "French mobile number");
            mobile.replaceText(0, 0, "+33");
            assertEquals("", mobile.getText());

            EmailTextField email = new EmailTextField();
            // The domain needs a dot, upper case letters are allowed, and typed text with a space
            // is refused, leaving the field empty.
            assertTrue(email.validate("jean.test@example.fr"));
            assertFalse(email.validate("jean.test@example"));
            assertTrue(email.validate("Jean.Test@Example.fr"), "upper case letters");
            email.replaceText(0, 0, "jean test");
            assertEquals("", email.getText(), "no space in an address");
            return null;
        });
    }

    @Test
    void comboBoxSelectsByTypingMovesOnTabAndMarksAMissingSelection() throws Exception {
        onFxThread(() -> {
            CustomTextField city = new CustomTextField();
            CustomTextField email = new CustomTextField();
            ComboBox<String> country = new ComboBox<>(FXCollections.observableArrayList("Belgique", "France", "Fidji"));
            // The scene exists only to give a focus owner and the traversal order city, country,
            // email; the listener gets the combo, its previous and next fields and a message.
            new Scene(new VBox(city, country, email));
            new SelectKeyComboBoxListener(country, city, email, "mandatory");

            // Typing selects the first item that starts with the letters typed so far: "f" gives
            // France, "fi" gives Fidji, "fib" matches nothing, so the search restarts at "b" and
            // gives Belgique.
            country.fireEvent(key(KeyCode.F, "f", false));
            assertEquals("France", country.getValue());
            country.fireEvent(key(KeyCode.I, "i", false));
            assertEquals("Fidji", country.getValue());
            country.fireEvent(key(KeyCode.B, "b", false));
            assertEquals("Belgique", country.getValue(), "a new start when nothing starts so");

            // TAB moves focus to the field passed as next; shift+TAB moves it to the one passed as
            // previous.
            country.fireEvent(key(KeyCode.TAB, "\t", false));
            assertSame(email, country.getScene().getFocusOwner());
            country.fireEvent(key(KeyCode.TAB, "\t", true));
            assertSame(city, country.getScene().getFocusOwner());

            // A cleared selection counts as missing; setting a value afterwards removes the error
            // class and tooltip without another applyErrorStyle call.
            country.getSelectionModel().clearSelection();
            assertTrue(FieldErrorHandler.applyErrorStyle(country));
            country.setValue("France");
            assertFalse(country.getStyleClass().contains("error"));
            assertNull(country.getTooltip());
            return null;
        });
    }

    private static KeyEvent key(KeyCode code, String text, boolean shift) {
        // Character and text both hold the given text; the shift flag is passed on, control, alt
        // and meta stay false.
        return new KeyEvent(KeyEvent.KEY_PRESSED, text, text, code, shift, false, false, false);
    }
}
