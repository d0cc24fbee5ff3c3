/*
 * Enumerates PC/SC card readers and snapshots each one into a PCSCReader, recording whether a card
 * is present and, if so, its ATR. The constructor chooses a terminal factory once, preferring
 * jnasmartcardio and falling back to the JDK default, and all later calls share the resulting
 * CardTerminals. getReaders lists the terminals and looks each one up again by name through
 * getReader. getReader briefly connects to a present card to read its ATR, then disconnects.
 * Errors are logged rather than thrown, so callers receive empty lists or null readers instead.
 */
package com.ixlalor.certeurope.framework.client.smartcard.api.pcsc.module;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import jnasmartcardio.Smartcardio;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PCSCModule {
    private static final Logger LOGGER = LoggerFactory.getLogger(PCSCModule.class);

    private TerminalFactory factory;
    private CardTerminals cTerminals;

    public PCSCModule() {
        LOGGER.info("Creating PCSC Module");
        try {
            // jnasmartcardio, whose exceptions this class handles: a PC/SC context of its own for each module
            factory = TerminalFactory.getInstance("PC/SC", null, new Smartcardio());
            cTerminals = factory.terminals();
        } catch (NoSuchAlgorithmException | Smartcardio.EstablishContextException e) {
            // no PC/SC service yet: the JDK's provider, which reports it at each call
            factory = TerminalFactory.getDefault();
            cTerminals = factory.terminals();
        }
    }

    /**
     * With onlyWithTokenPresent false, every listed terminal that can still be looked up is
     * returned. With true, only readers where a card was connected are returned. For example, two
     * readers with one card inserted give one entry when true and two when false.
     */
    public List<PCSCReader> getReaders(boolean onlyWithTokenPresent) {
        List<PCSCReader> pcscReaders = new ArrayList<>();

        List<CardTerminal> terminals = null;
        try {
            terminals = cTerminals.list();
            terminals.stream().forEach((terminal) -> {
                PCSCReader pcscReader = getReader(terminal.getName());
                // A terminal that vanishes between list() and the lookup by name yields null and
                // is skipped.
                if (!Objects.isNull(pcscReader))
                    if (!onlyWithTokenPresent || pcscReader.isTokenPresent()) {
                        pcscReaders.add(pcscReader);
                    }
            });

        } catch (CardException e) {
            // Having no readers attached is an expected state, so it is not logged, and the caller
            // gets the empty list either way.
            if (!e.getCause().getMessage().equals("SCARD_E_NO_READERS_AVAILABLE")) {
                LOGGER.error(e.toString(), e);
            }
        } catch (Smartcardio.EstablishContextException e) {
            LOGGER.error("Error while accessing terminals", e);
        }

        return pcscReaders;
    }

    /**
     * Return the reader with the same given name
     * a PCSC reader can't have the same name
     *
     * @param readerName name of the reader
     * @return the reader, or null if no terminal has this name
     */
    public PCSCReader getReader(String readerName) {
        PCSCReader reader = null;
        try {
            CardTerminal terminal = cTerminals.getTerminal(readerName);
            if (!Objects.isNull(terminal)) {
                reader = new PCSCReader();
                reader.setName(terminal.getName());
                try {
                    if (terminal.isCardPresent()) {
                        // "*" accepts any protocol; the connection is used only to read the ATR.
                        Card card = terminal.connect("*");
                        reader.setTokenPresent(true);
                        reader.setTokenAtr(card.getATR().getBytes());
                        // Passing false leaves the card unreset, so the card's state is left
                        // unchanged for other applications.
                        card.disconnect(false);
                    }
                } catch (CardException e) {
                    // The reader is still returned, with whatever presence flag and ATR were set
                    // before the failure.
                    if (!e.getCause().getMessage().equals("SCARD_E_READER_UNAVAILABLE")) {
                        LOGGER.error(e.toString());
                    }
                }
            }
        } catch (Smartcardio.EstablishContextException e) {
            LOGGER.error("Error while accessing terminal " + readerName, e);
        }
        return reader;
    }

    private boolean terminalIsPresent(String name) {
        return (!Objects.isNull(getReader(name)));
    }


}
