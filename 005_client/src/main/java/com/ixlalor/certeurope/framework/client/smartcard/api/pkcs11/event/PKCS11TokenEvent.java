/*
 * Token event whose reader key is a Long PKCS#11 slot id, paired with the insertion or removal
 * type.
 */
package com.ixlalor.certeurope.framework.client.smartcard.api.pkcs11.event;

import com.ixlalor.certeurope.framework.client.smartcard.api.common.event.TokenEvent;
import com.ixlalor.certeurope.framework.client.smartcard.api.common.event.TokenEventType;

public class PKCS11TokenEvent extends TokenEvent<Long> {
    public PKCS11TokenEvent(Long slotId, TokenEventType type) {
        super(slotId, type);
    }
}
