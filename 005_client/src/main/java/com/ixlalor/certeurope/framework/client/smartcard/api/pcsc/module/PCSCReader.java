/*
 * A plain mutable holder for one reader's snapshot: its name, whether a card was detected, and
 * that card's ATR bytes, filled in by PCSCModule.getReader.
 */
package com.ixlalor.certeurope.framework.client.smartcard.api.pcsc.module;

import javax.xml.bind.DatatypeConverter;

public class PCSCReader {
    private String name;
    private boolean tokenPresent = false;
    /**
     * Stays null unless a card's ATR was read; the getter and setter hand out the same array
     * without copying.
     */
    private byte[] tokenAtr;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isTokenPresent() {
        return tokenPresent;
    }

    public void setTokenPresent(boolean tokenPresent) {
        this.tokenPresent = tokenPresent;
    }

    public byte[] getTokenAtr() {
        return tokenAtr;
    }

    public void setTokenAtr(byte[] tokenAtr) {
        this.tokenAtr = tokenAtr;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "PCSCTerminal{" +
                "name='" + name + '\'' +
                ", tokenPresent=" + tokenPresent +
                ", tokenAtr=" + ((tokenAtr != null) ? DatatypeConverter.printHexBinary(tokenAtr) : "") +
                '}';
    }
}
