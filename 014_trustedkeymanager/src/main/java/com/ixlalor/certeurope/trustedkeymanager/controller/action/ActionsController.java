/*
 * Brings the actions view to the front, wires the list's unlock, change-PIN and renew callbacks to
 * the delegate, starts the list, and, when asked, triggers unlock immediately.
 */
package com.ixlalor.certeurope.trustedkeymanager.controller.action;

import com.ixlalor.certeurope.framework.client.controller.ViewController;
import com.ixlalor.certeurope.trustedkeymanager.TrustedKeyManagerDelegate;
import com.ixlalor.certeurope.trustedkeymanager.controller.activation.md840.ActivationController;

import javafx.fxml.FXML;

public class ActionsController extends ViewController {

    @FXML
    private ActionsListController actionsListContentController;

    public void start(final TrustedKeyManagerDelegate delegate, boolean startUnlock, boolean isAtInsertion) {
        mainPane.toFront();

        // Set before the list is started; each lambda ignores its argument and forwards to the
        // delegate, unlock using the UNLOCK activation mode.
        actionsListContentController.setUnlockCallback(o -> delegate.startActivation(ActivationController.Mode.UNLOCK));
        actionsListContentController.setChangePinCallback(o -> delegate.startChangePin());
        actionsListContentController.setRenewCallback(o -> delegate.startRenew());

        actionsListContentController.start(delegate, isAtInsertion);

        if (startUnlock) {
            actionsListContentController.handleUnlock();
        }
    }

}
