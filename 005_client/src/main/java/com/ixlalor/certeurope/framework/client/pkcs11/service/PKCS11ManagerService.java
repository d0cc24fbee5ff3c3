/*
 * Wraps a PKCS#11 module as a Spring component that lists slots and tokens and passes token insert
 * and remove events to registered observers. After construction, init gives the token event
 * service a success handler and starts it. Each event whose slot the module does not ignore goes
 * to notifyObservers. The observer list and the volatile notifying flag are shared by that path
 * and by removeObserver, which waits for any notification in progress to end before removing.
 */
package com.ixlalor.certeurope.framework.client.pkcs11.service;

import com.google.common.collect.ImmutableList;
import com.ixlalor.certeurope.framework.client.pkcs11.event.IPKCS11EventObserver;
import com.ixlalor.certeurope.framework.client.pkcs11.event.PKCS11EventObservable;
import com.ixlalor.certeurope.framework.client.pkcs11.event.PKCS11TokenEvent;
import com.ixlalor.certeurope.framework.client.pkcs11.event.PKCS11TokenEventService;
import com.ixlalor.certeurope.framework.client.pkcs11.module.IPKCS11Module;
import com.ixlalor.certeurope.framework.client.pkcs11.token.IPKCS11Token;
import com.ixlalor.certeurope.framework.client.pkcs11.token.PKCS11Token;

import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.util.Duration;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PKCS11ManagerService implements PKCS11EventObservable {

    private final static Logger LOGGER = LoggerFactory
            .getLogger(PKCS11ManagerService.class);
    /**
     * Read as milliseconds by init, so the event service gets a 10 ms period.
     */
    private final static double DURATION = 10.0;
    /**
     * Copy-on-write, so notifyObservers iterates over a snapshot while addObserver or a removal
     * thread changes the list; init replaces it, which drops any observer added before
     * initialization.
     */
    private List<IPKCS11EventObserver> observers = new CopyOnWriteArrayList<>();

    @SuppressWarnings("unused")
    private List<PKCS11Token> tokens = new ArrayList<>();

    @Autowired
    private PKCS11TokenEventService pkcs11TokenEventService;

    @Autowired
    private IPKCS11Module pkcs11Module;

    /**
     * Initialize the PKCS11 Manager service, the service is listening the
     * PKCS11 eventservice
     * 
     * @throws TokenException
     */
    @PostConstruct
    public void init() throws TokenException {
        LOGGER.debug("PKCS11 manager service init");

        observers = new CopyOnWriteArrayList<>();

        pkcs11TokenEventService.setPeriod(Duration.millis(DURATION));
        pkcs11TokenEventService
                .setOnSucceeded(new EventHandler<WorkerStateEvent>() {
                    @Override
                    public void handle(WorkerStateEvent t) {
                        // The worker's value is cast to PKCS11TokenEvent, and events on ignored
                        // slots are dropped. An exception from an observer is printed rather than
                        // propagated out of the handler.
                        PKCS11TokenEvent event = (PKCS11TokenEvent) t
                                .getSource().getValue();
                        if (!pkcs11Module
                                .shouldIgnoreSlot(event.getSlotId()))
                            try {
                                notifyObservers(event);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                    }
                });

        // The handler is set before start, so the first result already finds it installed.
        pkcs11TokenEventService.start();
    }

    public IPKCS11Token getPKCS11Token(long slotId) throws TokenException {
        return pkcs11Module.getToken(slotId);
    }

    @Override
    public void addObserver(IPKCS11EventObserver observer) {
        // Null observers are ignored, and an observer already in the list (by equals) is not added
        // a second time.
        if (Objects.nonNull(observer)) {
            if (observers.contains(observer)) {
                LOGGER.debug("This observer is already registered!");
                return;
            }
            observers.add(observer);
        }
    }

    /**
     * True only while notifyObservers is running; removeObserver waits for it to read false.
     */
    private volatile Boolean notifying = false;

    /**
     * Removed the observer after checking the state of the notifying flag.
     * 
     * @param observer
     */
    @Override
    public void removeObserver(IPKCS11EventObserver observer) {
        if (Objects.nonNull(observer)) {
            // Removal runs on a new thread that checks the flag up to Integer.MAX_VALUE times and
            // removes on the first false reading. The method therefore returns before removal, and
            // the observer can still receive events in the meantime. If every check reads true,
            // the observer stays registered.
            Thread t = new Thread(() -> {
                int MAX_WAIT_CYCLE = Integer.MAX_VALUE;

                int count = 0;
                for (; count < MAX_WAIT_CYCLE; count++) {
                    if (notifying == false) {
                        observers.remove(observer);
                        LOGGER.debug("Observer removed", observer.toString());
                        break;
                    }
                }
            });
            t.start();
        }
    }

    private void setNotifying(Boolean status) {
        notifying = status;
    }

    @Override
    public void notifyObservers(PKCS11TokenEvent event) throws Exception {
        // The flag is set before iterating and cleared in finally, so it returns to false even
        // when an observer throws and the exception reaches the caller.
        setNotifying(true);
        try {
            for (IPKCS11EventObserver observer : observers) {
                // Only TOKEN_INSERTED and TOKEN_REMOVED are passed on, each with the event's slot
                // id.
                switch (event.getType()) {
                    case TOKEN_INSERTED:
                        observer.handleTokenInserted(event.getSlotId());
                        break;
                    case TOKEN_REMOVED:
                        observer.handleTokenRemoved(event.getSlotId());
                        break;
                }
            }
        } finally {
            setNotifying(false);
        }
    }

    public List<Slot> getSlots() throws TokenException {
        return ImmutableList.copyOf(pkcs11Module.getSlots());
    }

    /**
     * Walks the module's slots in order and returns the first slot that has a token present and is
     * not ignored by the module. The result is empty when no slot qualifies, for example when the
     * slot array is empty.
     */
    public Optional<IPKCS11Token> getFirstToken() throws TokenException {
        Slot[] slots = pkcs11Module.getSlots();

        for (Slot slot : slots) {
            if (slot.getSlotInfo().isTokenPresent()) {
                if (!pkcs11Module.shouldIgnoreSlot(slot.getSlotID()))
                    return Optional.of(pkcs11Module.getToken(slot.getSlotID()));
            }
        }

        return Optional.empty();
    }

    /**
     * Same filter as getFirstToken, but it collects every qualifying token into a new mutable
     * list, which is empty if none qualifies.
     */
    public List<IPKCS11Token> getTokens() throws TokenException {
        List<IPKCS11Token> tokenList = new ArrayList<IPKCS11Token>();
        Slot[] slots = pkcs11Module.getSlots();

        for (Slot slot : slots) {
            if (slot.getSlotInfo().isTokenPresent()) {
                if (!pkcs11Module.shouldIgnoreSlot(slot.getSlotID()))
                    tokenList.add(pkcs11Module.getToken(slot.getSlotID()));
            }
        }

        return tokenList;
    }

    /**
     * Return the IPkcs11Provider depending on the user PIN
     * 
     * @throws TokenException
     */
    public IAIKPkcs11 getProvider(long slotId, Optional<String> userPIN)
            throws TokenException {
        return pkcs11Module.getProvider(slotId, userPIN);
    }

    public boolean isModuleInitialized() {
        return pkcs11Module.isInitialized();
    }

    public String getModulePath() {
        return pkcs11Module.getModulePath();
    }
}
