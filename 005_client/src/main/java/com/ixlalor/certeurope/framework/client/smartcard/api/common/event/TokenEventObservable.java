package com.ixlalor.certeurope.framework.client.smartcard.api.common.event;

/**
 * Define methods regarding objects that can be observed by OBSERVER objects
 */
public interface TokenEventObservable<OBSERVER> {
    void addObserver(final OBSERVER observer);

    void removeObserver(final OBSERVER observer);
}
