/*
 * Turns blocking PKCS#11 slot events into observer callbacks on top of the generic token event
 * service. Each task from createTask waits for one slot event, then checks whether the changed
 * slot is still in the module's slot list to classify it as an insertion or a removal.
 * notifyObservers then sends the slot id to every registered observer, unless the module says to
 * ignore that slot. init must be called before tasks run, because both paths use the stored
 * module.
 */
package com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.event;

import com.ixlalor.certeurope.framework.client.smartcard.api.common.event.TokenEventService;
import com.ixlalor.certeurope.framework.client.smartcard.api.common.event.TokenEventType;
import com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.module.IPKCS11Module;

import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.TokenException;

import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Emulate an event system for PKCS#11 token insertion/removal
 */
public class PKCS11EventService extends TokenEventService<PKCS11TokenEvent, PKCS11EventObserver> {
    private static final Logger LOGGER = LoggerFactory.getLogger(PKCS11EventService.class);
    
    private static final double EVENT_DELAY = 100;

    private IPKCS11Module pkcs11Module;

    public PKCS11EventService() {
        super();
    }

    /**
     * The module is stored before super.init so it is already set for anything the base service
     * starts from that call.
     */
    public void init(IPKCS11Module pkcs11Module) {
        this.pkcs11Module = pkcs11Module;

        super.init(EVENT_DELAY);
    }

    @Override
    protected Class<? extends TokenEventService> getServiceClass() {
        return PKCS11EventService.class;
    }

    protected Task createTask() {
        return new Task<PKCS11TokenEvent>() {

            @Override
            protected PKCS11TokenEvent call() throws TokenException {
                Slot modifiedSlot = null;
                TokenEventType event = TokenEventType.TOKEN_REMOVED;
                try {
                    // Wait for token event: insertion or removal
                    modifiedSlot = pkcs11Module.waitForEvent();
                    Slot[] slots = pkcs11Module.getSlots();

                    // determine if inserted or removed
                    for (Slot slot : slots) {
                        if (slot.getSlotID() == modifiedSlot.getSlotID()) {
                            event = TokenEventType.TOKEN_INSERTED;
                            break;
                        }
                    }
                } catch (TokenException e) {
                    LOGGER.debug("Error in PKCS11 Event Service", e);
                    // The exception is rethrown after logging, so the task fails instead of
                    // returning an event.
                    throw e;
                }
                return new PKCS11TokenEvent(modifiedSlot.getSlotID(), event);
            }
        };
    }

    @Override
    public void notifyObservers(PKCS11TokenEvent event) {
        // Ignored slots produce only a log line, and no observer is called.
        if (!this.pkcs11Module.shouldIgnoreSlot(event.getReaderId())) {
            // The notifying flag stays raised for the whole loop, and the finally block clears it
            // even if an observer throws.
            this.setNotifying(true);
            try {
                for (PKCS11EventObserver observer : this.observers) {
    
                    switch (event.getType()) {
                        case TOKEN_INSERTED:
                            observer.handlePKCS11TokenInserted(event.getReaderId());
                            break;
                        case TOKEN_REMOVED:
                            observer.handlePKCS11TokenRemoved(event.getReaderId());
                            break;
                        // Event types other than insertion and removal reach no observer.
                        default:
                            break;
    
                    }
                }
            } finally {
                this.setNotifying(false);
            }
        }
        else
        {
        	LOGGER.info("Slot {} ignored", event.getReaderId());
        }

    }
}
