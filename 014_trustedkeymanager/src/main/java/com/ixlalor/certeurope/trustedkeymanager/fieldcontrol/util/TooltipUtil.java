package com.ixlalor.certeurope.trustedkeymanager.fieldcontrol.util;

import javafx.scene.control.Tooltip;
import javafx.util.Duration;

public class TooltipUtil {

    private static final double SHOW_DELAY_MILLIS = 50;

    /**
     * Shows the tooltip almost at once instead of after the default delay.
     */
    public static void hackTooltipStartTiming(Tooltip tooltip) {
        tooltip.setShowDelay(Duration.millis(SHOW_DELAY_MILLIS));
    }
}
