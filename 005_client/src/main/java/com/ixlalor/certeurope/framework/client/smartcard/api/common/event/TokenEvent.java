package com.ixlalor.certeurope.framework.client.smartcard.api.common.event;

/**
 * Abstract class that represent a generic event obtained from a token.
 * This class is extended by identifier-type-specific target classes (such as
 * {@link com.ixlalor.certeurope.framework.client.smartcard.api.pcsc.event.PCSCTokenEvent}).
 *
 * @param <IDTYPE> type of the reader identifier
 */
public abstract class TokenEvent<IDTYPE> {
    private final IDTYPE readerId;
    private final TokenEventType type;

    public TokenEvent(final IDTYPE readerId, final TokenEventType type) {
        this.readerId = readerId;
        this.type = type;
    }

    public IDTYPE getReaderId() {
        return readerId;
    }

    public TokenEventType getType() {
        return type;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "SmartCardTokenEvent{" +
                "readerId='" + readerId + '\'' +
                ", type=" + ((type == TokenEventType.TOKEN_INSERTED) ? "inserted" : "removed") +
                '}';
    }
}
