package com.ixlalor.certeurope.framework.client.smartcard.api.pcsc.event;

public interface PCSCEventObserver {
    /**
     * Handle a Token inserted event
     */
    void handlePCSCTokenInserted(String readerName);

    /**
     * Handle a Token removed event
     */
    void handlePCSCTokenRemoved(String readerName);
}
