package com.ixlalor.certeurope.framework.client.pkcs11.event;

public interface PKCS11EventObservable {

    /**
     * Add an observer on this object
     */
    void addObserver(IPKCS11EventObserver observer);

    /**
     * Remove the given observer
     */
    void removeObserver(IPKCS11EventObserver observer);

    /**
     * Notify each observer that an event occurred
     */
    void notifyObservers(PKCS11TokenEvent event) throws Exception;
    
}
