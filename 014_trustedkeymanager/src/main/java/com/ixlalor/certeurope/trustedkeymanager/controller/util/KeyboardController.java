/*
 * Drives a four-slot PIN pad whose ten digits sit on randomly chosen buttons among fourteen, with
 * the other four left blank. start() stores the callback, mode and delegate, builds the slot list
 * and map, shuffles the pad and clears it. Each digit press masks the next slot with "*" and keeps
 * the real digit in digitMap. handleValidate joins the four digits and passes them to the
 * callback; in SET mode a PIN with a too-regular pattern is refused and the pad is cleared
 * instead.
 */
package com.ixlalor.certeurope.trustedkeymanager.controller.util;

import static java.util.stream.Collectors.toList;

import com.google.common.base.Joiner;
import com.ixlalor.certeurope.trustedkeymanager.TrustedKeyManagerDelegate;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class KeyboardController implements Initializable {
    private static final Logger LOGGER = LoggerFactory.getLogger(KeyboardController.class);

    /**
     * Supplies the translated error text shown when a PIN is refused.
     */
    TrustedKeyManagerDelegate delegate;

    @FXML
    AnchorPane mainPane;

    @FXML
    private Label msg;

    @FXML
    private Label pin1;

    @FXML
    private Label pin2;

    @FXML
    private Label pin3;

    @FXML
    private Label pin4;

    @FXML
    private Label help1;

    @FXML
    private Label help2;

    @FXML
    private Label help3;

    @FXML
    private Label help4;

    @FXML
    private Label info;

    @FXML
    Button zero;

    @FXML
    Button one;

    @FXML
    Button two;

    @FXML
    Button three;

    @FXML
    Button four;

    @FXML
    Button five;

    @FXML
    Button six;

    @FXML
    Button seven;

    @FXML
    Button eight;

    @FXML
    Button nine;

    @FXML
    Button ten;

    @FXML
    Button eleven;

    @FXML
    Button twelve;

    @FXML
    Button thirteen;

    @FXML
    private VBox msgBox;

    /**
     * The order of this list is the PIN order, pin1 first.
     */
    List<Label> digits;

    /**
     * Maps each slot to its digit; null marks an empty slot, which is how getEnteredPIN tells
     * whether the PIN is complete.
     */
    Map<Label, String> digitMap;

    /**
     * The last filled slot, or null when no slot is filled yet.
     */
    private Label currentDigit;

    /**
     * Receives the four-digit PIN once it is accepted.
     */
    Consumer<String> callback;

    private Mode mode;

    public enum Mode {
        ENTER, SET
    }

    List<Button> buttons = new ArrayList<>();

    public void start(Consumer<String> cb, Mode mode, TrustedKeyManagerDelegate delegate) {
        this.callback = cb;
        this.mode = mode;
        this.delegate = delegate;
        digits = new ArrayList<>();
        digits.add(pin1);
        digits.add(pin2);
        digits.add(pin3);
        digits.add(pin4);
        // The empty strings are replaced with null by reset() below, so no slot counts as filled
        // at start; digits and digitMap must exist before that call.
        digitMap = new HashMap<Label, String>() {{
            put(pin1, "");
            put(pin2, "");
            put(pin3, "");
            put(pin4, "");
        }};
        shuffleKeyboard();
        info.setText("");
        reset();
        handleMode();
    }

    public void shuffleKeyboard() {
        buttons = Arrays
                .asList(zero, one, two, three, four, five, six, seven, eight, nine, ten, eleven, twelve, thirteen);
        // Arrays.asList gives a fixed-size list, but shuffle only swaps elements, so this works.
        Collections.shuffle(buttons);
        buttons.stream().forEach(b -> b.setText(""));
        List<Integer> range = IntStream.range(0, 10).boxed().collect(toList());
        Collections.shuffle(range);
        // Digits 0-9, in random order, go to the first ten shuffled buttons, so four random
        // buttons stay blank, and handleClicked ignores them.
        IntStream.range(0, range.size()).forEach(index -> buttons.get(index).setText(range.get(index).toString()));
    }

    /**
     * ENTER shows only help4; SET shows help2 and help3.
     */
    public void handleMode() {
        switch (mode) {
            case ENTER:
                help2.setVisible(false);
                help3.setVisible(false);
                help4.setVisible(true);
                break;
            case SET:
                help2.setVisible(true);
                help3.setVisible(true);
                help4.setVisible(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Binding managed to visible makes hidden help labels give up their layout space.
        help2.managedProperty().bind(help2.visibleProperty());
        help3.managedProperty().bind(help3.visibleProperty());
        help4.managedProperty().bind(help4.visibleProperty());
    }

    public void reset() {
        digits.stream().forEach(p -> {
            p.setText("");
            digitMap.put(p, null);
        });
        currentDigit = null;
    }

    public void handleValidate() {
        String pin = getEnteredPIN();
        // getEnteredPIN is null until all four slots are filled, so pressing validate early does
        // nothing.
        if (Objects.nonNull(pin) && pin.length() == 4) {
            // Only SET mode checks the pattern; in ENTER mode any four digits are passed on.
            if (!mode.equals(Mode.ENTER) && !validatePIN(pin)) {
                info.setText(delegate.translate("error.invalidPinFormat"));
                reset();
            } else {
                callback.accept(getEnteredPIN());
            }
        }
    }

    /**
     * Check PIN format (should not contain a certain pattern)
     */
    private boolean validatePIN(String pin) {
        // Takes differences of neighbouring digits three times; the PIN is refused when the result
        // (fourth − 3·third + 3·second − first) is zero. E.g. 1234 → 1,1,1 → 0,0 → 0, refused, and
        // 1111 and 1357 are refused the same way; 1491 → 3,5,−8 → 2,−13 → −15, accepted.
        char[] p = pin.toCharArray();
        List<Integer> digits = new ArrayList<>();
        for (char c : p) {
            digits.add(Character.getNumericValue(c));
        }
        List<Integer> reduction = digits;

        while (reduction.size() > 1) {
            reduction = diff(reduction);
        }

        return reduction.get(0) != 0;
    }

    private List<Integer> diff(List<Integer> input) {
        // Returns n−1 values, each the next element minus the current, e.g. [1,4,9,1] → [3,5,−8].
        return IntStream.range(0, input.size() - 1).map(i -> input.get(i + 1) - input.get(i)).boxed()
                .collect(toList());
    }

    public void handleBack() {
        // Clears all four slots, not only the last one.
        reset();
    }

    public void handleClicked(Event e) {
        info.setText("");
        Button button = (Button) e.getSource();
        // Blank buttons are ignored.
        if (StringUtils.hasText(button.getText())) {
            setDigitValue(button.getText());
        }
    }

    private void setDigitValue(String value) {
        // -1 when no slot is filled yet, so the next slot is index 0.
        int index = currentDigit != null ? digits.indexOf(currentDigit) : -1;
        // All four slots are filled; further presses are ignored until reset.
        if (index == digits.size() - 1 && StringUtils.hasText(currentDigit.getText())) {
            return;
        } else {
            if (index + 1 != digits.size()) {
                currentDigit = digits.get(index + 1);
            }
        }
        // The label only shows a mask; the real digit is kept in digitMap.
        currentDigit.setText("*");
        digitMap.put(currentDigit, value);
    }

    private String getEnteredPIN() {
        if (digits.stream().allMatch(d -> Objects.nonNull(digitMap.get(d)))) {
            // Joins the digits in slot order, e.g. 7,0,3,9 → "7039".
            return Joiner.on("").join(digits.stream().map(p -> digitMap.get(p)).collect(toList()));
        }
        return null;
    }

    public void setKeyboardMsg(String msg) {
        this.msg.setText(msg);
    }

}
