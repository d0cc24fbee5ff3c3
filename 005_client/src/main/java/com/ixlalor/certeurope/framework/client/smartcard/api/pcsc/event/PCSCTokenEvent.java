/*
 * A token event keyed by a String reader identifier, which passes the identifier and the event
 * type unchanged to the generic TokenEvent.
 */
package com.ixlalor.certeurope.framework.client.smartcard.api.pcsc.event;

import com.ixlalor.certeurope.framework.client.smartcard.api.common.event.TokenEvent;
import com.ixlalor.certeurope.framework.client.smartcard.api.common.event.TokenEventType;

public class PCSCTokenEvent extends TokenEvent<String> {

    public PCSCTokenEvent(final String readerId, final TokenEventType type) {
        super(readerId, type);
    }

}
