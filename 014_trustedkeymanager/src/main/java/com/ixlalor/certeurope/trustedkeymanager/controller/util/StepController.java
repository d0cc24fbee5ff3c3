/*
 * Highlights one of five step circles by moving the "selected-step" style class, and shows or
 * hides circles; the last two start hidden. The STEP-to-circle map is filled in initialize, so
 * goToStep and enableStep work only after FXML loading has run it.
 */
package com.ixlalor.certeurope.trustedkeymanager.controller.util;

import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.layout.AnchorPane;
import javafx.scene.shape.Circle;

public class StepController implements Initializable {

    @FXML
    private AnchorPane mainPane;

    @FXML
    private Circle step1;

    @FXML
    private Circle step2;

    @FXML
    private Circle step3;

    @FXML
    private Circle step4;

    @FXML
    private Circle step5;

    public enum STEP {
        STEP1, STEP2, STEP3, STEP4, STEP5;
    }

    public Map<STEP, Circle> steps = new HashMap<>();

    private static final String SELECTED_CSS = "selected-step";

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        step4.setVisible(false);
        step5.setVisible(false);
        steps.put(STEP.STEP1, step1);
        steps.put(STEP.STEP2, step2);
        steps.put(STEP.STEP3, step3);
        steps.put(STEP.STEP4, step4);
        steps.put(STEP.STEP5, step5);
    }

    public void goToStep(STEP step) {
        // Removing the class from all five first leaves at most one circle highlighted; removing a
        // class a circle lacks changes nothing.
        Arrays.asList(step1, step2, step3, step4, step5).stream().forEach(s -> s.getStyleClass().remove(SELECTED_CSS));
        steps.get(step).getStyleClass().add(SELECTED_CSS);
    }

    public void enableStep(STEP step, boolean enable) {
        // STEP4 and STEP5 only appear once enabled here.
        steps.get(step).setVisible(enable);
    }
}
