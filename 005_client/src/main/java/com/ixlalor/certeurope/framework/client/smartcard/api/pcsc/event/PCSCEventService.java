/*
 * Polls the PC/SC readers on a JavaFX scheduled service and turns the difference between two
 * reader snapshots into token inserted or removed events. Each task run reads a fresh reader list
 * and looks for an insertion first, then for a removal only if no insertion was found, and then
 * replaces the stored snapshot. The base class hands any non-null task result to notifyObservers.
 * The constructor and the background task share the snapshot field.
 */
package com.ixlalor.certeurope.framework.client.smartcard.api.pcsc.event;

import com.ixlalor.certeurope.framework.client.smartcard.api.common.event.TokenEventService;
import com.ixlalor.certeurope.framework.client.smartcard.api.common.event.TokenEventType;
import com.ixlalor.certeurope.framework.client.smartcard.api.pcsc.module.PCSCModule;
import com.ixlalor.certeurope.framework.client.smartcard.api.pcsc.module.PCSCReader;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The purpose of this service is the detection of PCSC-carriers Tokens, basically tracking
 * Insertion and Removal of Smart Cards/Tokens in Card Readers
 */
public class PCSCEventService extends TokenEventService<PCSCTokenEvent, PCSCEventObserver> {
    private static final Logger LOGGER = LoggerFactory.getLogger(PCSCEventService.class);
    /**
     * Polling period in milliseconds, which init turns into the service period.
     */
    private static final double EVENT_DELAY = 250;
    private PCSCModule pcscModule;
    private List<PCSCReader> pcscReaders;

    public PCSCEventService() {
        pcscModule = new PCSCModule();
        // The first snapshot is taken before any polling, so a card that is already in a reader at
        // construction raises no insertion event.
        pcscReaders = pcscModule.getReaders(false);
        super.init(EVENT_DELAY);
    }

    @Override
    protected Class<? extends TokenEventService> getServiceClass() {
        return PCSCEventService.class;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Task createTask() {

        return new Task<PCSCTokenEvent>() {
            @Override
            protected PCSCTokenEvent call() {
                try {
                    PCSCTokenEvent event = null;
                    List<PCSCReader> newReaders = pcscModule.getReaders(false);
                    // A poll returns at most one event; if one reader gains a card while another
                    // loses one in the same period, only the insertion is returned.
                    event = checkTokenInsertion(newReaders);
                    if (Objects.isNull(event)) {
                        event = checkTokenRemoval(newReaders);
                    }

                    // The snapshot advances after every successful poll, even when no event is
                    // found, so each change is compared only once.
                    pcscReaders = newReaders;
                    return event;
                } catch (Exception e) {
                    // this line must be here to set the task state to failed and the task will be stopped !
                    throw new RuntimeException("PCSC Service Exception", e);
                }
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void notifyObservers(PCSCTokenEvent event) {
        // The waiting thread started by removeObserver reads this flag and removes the observer
        // only while it is false; the finally block clears it even if an observer throws.
        setNotifying(true);
        try {
            for (final PCSCEventObserver observer : observers) {
                switch ((event.getType())) {
                    case TOKEN_INSERTED:
                        observer.handlePCSCTokenInserted(event.getReaderId());
                        break;
                    case TOKEN_REMOVED:
                        observer.handlePCSCTokenRemoved(event.getReaderId());
                        break;
                    default:
                        break;
                }
            }
        } finally {
            setNotifying(false);
        }
    }

    private PCSCTokenEvent checkTokenInsertion(List<PCSCReader> newReaders) {

        return checkReadersState(newReaders, pcscReaders, TokenEventType.TOKEN_INSERTED);
    }

    private PCSCTokenEvent checkTokenRemoval(List<PCSCReader> newReaders) {
        // The arguments are swapped, so a reader with a token in the old snapshot that is missing
        // or tokenless in the new one counts as a removal.
        return checkReadersState(pcscReaders, newReaders, TokenEventType.TOKEN_REMOVED);
    }

    /**
     * Returns the event for the last matching reader in list order; for example, new tokens in
     * readers A and B give B's event, and no match gives null.
     */
    private PCSCTokenEvent checkReadersState(List<PCSCReader> readersList, List<PCSCReader> readersReferenceList, TokenEventType eventType) {
        // The one-element array lets the lambda store the result, because captured locals must be
        // effectively final.
        PCSCTokenEvent event[] = {null};

        // an event is raised for a reader with a token that has no token in the reference list
        Function<PCSCReader, PCSCTokenEvent> getEvent = (r) -> {
            PCSCTokenEvent e = null;
            Optional<PCSCReader> readerReference = readersReferenceList.stream()
                    .filter(rr -> rr.getName().equals(r.getName())).findFirst();
            if (!readerReference.isPresent() || !readerReference.get().isTokenPresent()) {
                e = new PCSCTokenEvent(r.getName(), eventType);
            }
            return e;
        };
        
        readersList.stream().filter(r -> r.isTokenPresent())
                .forEach(r -> {
                    PCSCTokenEvent e = getEvent.apply(r);
                    if (e != null) {
                        event[0] = e;
                    }
                });

        return event[0];
    }
}
