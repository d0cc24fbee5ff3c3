/*
 * Exposes a token-type-specific event service through the generic observer interface. The
 * constructor reflectively creates one instance of the class that the subclass returns from
 * getEventServiceClass, and every later call goes to that single shared instance. Observers added
 * here are registered directly on that service, and start, stop and status calls return whatever
 * the service reports.
 */
package com.ixlalor.certeurope.framework.client.smartcard.api.common.service;

import com.ixlalor.certeurope.framework.client.smartcard.api.common.event.TokenEventObservable;
import com.ixlalor.certeurope.framework.client.smartcard.api.common.event.TokenEventService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic class for provide external access to the SmartCard token event service.
 *
 * SERVICE corresponds to token-type-specific event service classes (such as
 * {@link com.ixlalor.certeurope.framework.client.smartcard.api.pcsc.event.PCSCEventService}
 * OBSERVER  corresponds to token-type-specific observer interfaces (such as
 * {@link com.ixlalor.certeurope.framework.client.smartcard.api.pcsc.event.PCSCEventObserver}
 */
public abstract class TokenService<SERVICE extends TokenEventService, OBSERVER> implements TokenEventObservable<OBSERVER> {
    private static final Logger LOGGER = LoggerFactory.getLogger(TokenService.class);
    protected SERVICE eventService;

    public TokenService() throws IllegalAccessException, InstantiationException {
        // This runs while the superclass is still being constructed, so the subclass's
        // getEventServiceClass must not rely on its own instance fields. The returned class needs
        // an accessible no-argument constructor, or the reflective exception propagates out of
        // this constructor.
        this.eventService = (SERVICE) getEventServiceClass().newInstance();
    }

    @Override
    public void addObserver(final OBSERVER observer) {
        // A null observer fails here with a NullPointerException before it reaches the event
        // service.
        LOGGER.debug("Adding observer: " + observer.getClass().getSimpleName());
        this.eventService.addObserver(observer);
    }

    @Override
    public void removeObserver(final OBSERVER observer) {
        LOGGER.debug("Removing observer: " + observer.getClass().getSimpleName());
        this.eventService.removeObserver(observer);
    }

    public boolean startEventService() {
        return eventService.startService();
    }

    public boolean stopEventService() {
        return eventService.stopService();
    }

    public boolean isEventServiceStarted() {
        return this.eventService.isStarted();
    }

    /**
     * Called only once, from the constructor, to pick the class to instantiate.
     */
    protected abstract Class<? extends SERVICE> getEventServiceClass();
}
