/*
 * Runs a JavaFX scheduled service in which each task blocks on the injected PKCS#11 module until a
 * slot event arrives, then classifies it. It compares the event slot's ID with the module's
 * current slot list: a match gives inserted, otherwise removed. The result is a token event
 * carrying that slot ID. Token errors are logged at debug level and rethrown, which fails that
 * run.
 */
package com.ixlalor.certeurope.framework.client.pkcs11.event;

import com.ixlalor.certeurope.framework.client.pkcs11.module.PKCS11ModuleIDGo800;

import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.TokenException;

import javafx.concurrent.ScheduledService;
import javafx.concurrent.Task;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This service waits for PKCS#11 events and reports each one as a token event.
 */
@Component
public class PKCS11TokenEventService extends ScheduledService {

    private final static Logger LOGGER = LoggerFactory.getLogger(PKCS11TokenEventService.class);

    @Autowired
    private PKCS11ModuleIDGo800 pkcs11Module;

    @PostConstruct
    public void init() throws TokenException {

    }

    @Override
    protected Task createTask() {
        return new Task<PKCS11TokenEvent>() {

            @Override
            protected PKCS11TokenEvent call() throws TokenException {
                Slot modifiedSlot = null;
                // Removed stays the result only when no listed slot has the event slot's ID.
                PKCS11EventType event = PKCS11EventType.TOKEN_REMOVED;
                try {
                    modifiedSlot = pkcs11Module.waitForEvent();
                    // Insertion is inferred from the event slot appearing in this list.
                    final Slot[] slots = pkcs11Module.getSlots();
                    for (Slot slot: slots) {
                        if (slot.getSlotID() == modifiedSlot.getSlotID()) {
                            event = PKCS11EventType.TOKEN_INSERTED;
                            break;
                        }
                    }
                } catch (final TokenException e) {
                    LOGGER.debug("Error in PKCS11 Event Service", e);
                    // Rethrowing fails this task run, so it yields no event.
                    throw e;
                }
                return new PKCS11TokenEvent(modifiedSlot.getSlotID(), event);
            }
        };
    }

}
