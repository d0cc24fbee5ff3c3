package com.ixlalor.certeurope.framework.client.smartcard.api.common.event;

import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.concurrent.ScheduledService;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class that represents the base token service for all the supported token modules.
 * - Provide basic scheduled task
 * - Provide activation methods
 * - Implement {@link TokenEventObservable}
 * <p>
 * EVENT     corresponds to token-type-specific event classes (such as
 * {@link com.ixlalor.certeurope.framework.client.smartcard.api.pcsc.event.PCSCTokenEvent}
 * OBSERVER  corresponds to token-type-specific observer interfaces (such as
 * {@link com.ixlalor.certeurope.framework.client.smartcard.api.pcsc.event.PCSCEventObserver}
 */
public abstract class TokenEventService<EVENT extends TokenEvent, OBSERVER> extends ScheduledService implements TokenEventObservable<OBSERVER> {
    private static final Logger LOGGER = LoggerFactory.getLogger(TokenEventService.class);
    /**
     * Volatile because the removal thread started in removeObserver reads this flag while
     * notifyObservers sets it on another thread.
     */
    private volatile boolean notifying = false;
    /**
     * Tracks only calls made through startService and stopService.
     */
    private boolean started = false;

    /**
     * Registered observers list
     */
    protected CopyOnWriteArrayList<OBSERVER> observers = new CopyOnWriteArrayList<>();

    /**
     * Returns the status of this service
     *
     * @return is started
     */
    public boolean isStarted() {
        return started;
    }

    /**
     * Start the event service
     *
     * @return isStarted
     */
    public boolean startService() {
        LOGGER.debug(("Starting " + getServiceClass().getSimpleName() + " service"));
        if (!this.isStarted()) {
            // restart() reschedules the service whatever state it is in. The flag is set only
            // after that call returns.
            restart();
            started = true;
        }
        return started;
    }

    /**
     * Stops the event service
     *
     * @return isStarted
     */
    public boolean stopService() {
        LOGGER.debug(("Stopping " + getServiceClass().getSimpleName() + " service"));
        if (this.isStarted()) {
            cancel();
            started = false;
        }
        return started;
    }

    protected void setNotifying(Boolean status) {
        this.notifying = status;
    }

    /**
     * Initialize the event service
     *
     * @param duration scheduling period
     */
    public void init(double duration) {
        LOGGER.debug(" SmartCardEventService starts!");
        // Replaces the list, so any observer added before init is dropped.
        this.observers = new CopyOnWriteArrayList<>();
        setPeriod(Duration.millis(duration));
        setOnSucceeded(new EventHandler<WorkerStateEvent>() {
            @Override
            public void handle(WorkerStateEvent t) {
                // The value is the event returned by the latest task run. Null means nothing
                // changed, so no observer is called.
                EVENT event = (EVENT) t.getSource().getValue();
                if (event != null) {
                    notifyObservers(event);
                }
            }
        });
        setOnFailed(new EventHandler<WorkerStateEvent>() {
            @Override
            public void handle(WorkerStateEvent event) {
                handleError();

            }
        });
    }

    /**
     * Error handling
     */
    protected void handleError() {
        // Called from the onFailed handler, where getException() holds the cause of the failed
        // run.
        LOGGER.error("Error in TokenEventService " + this.getClass().getName() + ": {}", getException().toString());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addObserver(OBSERVER observer) {
        if (Objects.nonNull(observer)) {
            // Duplicates are ignored so that each observer gets a given event only once.
            if (observers.contains(observer)) {
                LOGGER.debug("This observer is already registered!");
                return;
            }
            observers.add(observer);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeObserver(OBSERVER observer) {
        if (Objects.nonNull(observer)) {
            // waits until no notification is running before removing the observer
            Thread t = new Thread(
                    () -> {
                        // Removal runs on its own thread and spins until no notification is in
                        // progress. The caller returns at once, so the observer may still get
                        // events until the removal happens. If the flag stays set for
                        // Integer.MAX_VALUE checks, the observer is kept.
                        final int MAX_WAIT_CYCLE = Integer.MAX_VALUE;
                        for (int count = 0; count < MAX_WAIT_CYCLE; count++) {
                            if (!notifying) {
                                this.observers.remove(observer);
                                LOGGER.debug("Observer removed {}", observer.toString());
                                break;
                            }
                        }
                    });
            t.start();
        }
    }

    /**
     * Notifies all the observers registered to this {@link TokenEventService}
     */
    protected abstract void notifyObservers(EVENT event);

    /**
     * Its simple name appears in the start and stop log messages.
     */
    protected abstract Class<? extends TokenEventService> getServiceClass();
}
