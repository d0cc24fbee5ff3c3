/*
 * Immutable pairing of a slot identifier with the kind of presence change seen there; both values
 * are fixed at construction.
 */
package com.ixlalor.certeurope.framework.client.pkcs11.event;

public class PKCS11TokenEvent {

    private final long slotId;
    private final PKCS11EventType type;

    public PKCS11TokenEvent(long slotId, PKCS11EventType type) {
        this.slotId = slotId;
        this.type = type;
    }

    public long getSlotId() {
        return slotId;
    }

    public PKCS11EventType getType() {
        return type;
    }
    
}
