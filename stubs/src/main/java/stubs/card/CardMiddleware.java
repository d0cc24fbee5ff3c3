/*
 * Stands in for what the card maker's PKCS#11 middleware does and SoftHSM2, its stand-in at the drivers' paths, does
 * not: its slots come and go with the cards in the PC/SC readers. Each card put in a reader is asked its serial (GET
 * DATA, answered by VirtualCard), kept for as long as PC/SC lists that reader with a card; the slots listed are the one
 * whose token has that serial and the card's second slot, labelled "<label> (Digital Signature PIN)".
 * C_WaitForSlotEvent blocks until such a slot comes or goes.
 * Like the card, it counts wrong user PINs (SoftHSM2 never locks one): after PIN_TRIES wrong ones in a row the user
 * PIN is locked (CKR_PIN_LOCKED, CKF_USER_PIN_LOCKED) until the SO sets a new one (C_InitPIN); a right one resets it.
 */
package stubs.card;

import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

import jnasmartcardio.Smartcardio;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CardMiddleware {

    private static final Logger LOGGER = LoggerFactory.getLogger(CardMiddleware.class);

    /** Where the card makers' installers put their PKCS#11 libraries (and stubs/start-card.sh puts SoftHSM2). */
    private static final String DRIVERS_DIRECTORY = "/usr/lib/pkcs11/";
    private static final String SIGNATURE_SLOT_SUFFIX = " (Digital Signature PIN)";
    private static final CommandAPDU GET_SERIAL = new CommandAPDU(0x00, 0xCA, 0x00, 0x00, 256);
    private static final long POLL_MILLIS = 250;
    private static final int PIN_TRIES = 5;

    /** One per library and process, as a loaded library's slot events are: a module opened again sees the slots
     *  that came or went since the last wait of any module on that library. */
    private static final Map<String, CardMiddleware> LIBRARIES = new ConcurrentHashMap<>();

    /** Wrong user PINs in a row, by token serial. */
    private static final Map<String, Integer> WRONG_PINS = new ConcurrentHashMap<>();

    /** Slots listed at the last event, by ID; null before the first wait. */
    private Map<Long, Slot> listed;
    private CardTerminals readers;
    /** The serial read from the card in each reader, by reader name, while PC/SC lists that reader with a card. */
    private Map<String, String> serialsByReader = new HashMap<>();

    /** The middleware behaviour for a library loaded from the drivers' directory, else null. */
    public static CardMiddleware forLibrary(String path) {
        return path.startsWith(DRIVERS_DIRECTORY)
                ? LIBRARIES.computeIfAbsent(path, library -> new CardMiddleware()) : null;
    }

    /** C_Login of the user on the card of this serial: refused once the PIN is locked, counted when wrong. */
    public static void userLogin(String serial, PKCS11Exception.Call<Void> login) throws PKCS11Exception {
        if (isUserPinLocked(serial)) {
            throw new PKCS11Exception(PKCS11Constants.CKR_PIN_LOCKED);
        }
        try {
            PKCS11Exception.call(login);
            WRONG_PINS.remove(serial);
        } catch (PKCS11Exception e) {
            if (e.getErrorCode() == PKCS11Constants.CKR_PIN_INCORRECT) {
                WRONG_PINS.merge(serial, 1, Integer::sum);
            }
            throw e;
        }
    }

    public static boolean isUserPinLocked(String serial) {
        return WRONG_PINS.getOrDefault(serial, 0) >= PIN_TRIES;
    }

    /** The SO set a new user PIN: the card unlocks it. */
    public static void userPinInitialized(String serial) {
        WRONG_PINS.remove(serial);
    }

    public interface SlotList {
        Slot[] get() throws TokenException;
    }

    /** The slots of the tokens on the cards that are in a reader. */
    public Slot[] slotsOfCardsInReaders(Slot[] slots) throws TokenException {
        Set<String> serials = serialsOfCardsInReaders();
        Set<String> signatureLabels = new HashSet<>();
        for (Slot slot : slots) {
            TokenInfo info = slot.getToken().getTokenInfo();
            if (serials.contains(info.getSerialNumber().trim())) {
                signatureLabels.add(info.getLabel().trim() + SIGNATURE_SLOT_SUFFIX);
            }
        }
        // in the card's order: its slot first, then its signature slot (reported first when both come or go)
        List<Slot> present = new ArrayList<>();
        for (Slot slot : slots) {
            if (serials.contains(slot.getToken().getTokenInfo().getSerialNumber().trim())) {
                present.add(slot);
            }
        }
        for (Slot slot : slots) {
            if (signatureLabels.contains(slot.getToken().getTokenInfo().getLabel().trim())) {
                present.add(slot);
            }
        }
        return present.toArray(new Slot[0]);
    }

    /** The next slot that came or went since the last call (the first call only takes note of the present ones). */
    public Slot waitForSlotEvent(boolean dontBlock, SlotList allSlots) throws TokenException {
        while (true) {
            Slot changed = nextChange(slotsOfCardsInReaders(allSlots.get()));
            if (changed != null) {
                return changed;
            }
            if (dontBlock) {
                throw new PKCS11Exception(PKCS11Constants.CKR_NO_EVENT);
            }
            try {
                Thread.sleep(POLL_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new TokenException(e);
            }
        }
    }

    private synchronized Slot nextChange(Slot[] present) {
        Map<Long, Slot> now = new LinkedHashMap<>();
        for (Slot slot : present) {
            now.put(slot.getSlotID(), slot);
        }
        if (listed == null) {
            listed = now;
            return null;
        }
        for (Map.Entry<Long, Slot> slot : now.entrySet()) {
            if (!listed.containsKey(slot.getKey())) {
                listed.put(slot.getKey(), slot.getValue());
                return slot.getValue();
            }
        }
        // a card's slot goes before its signature slot, whichever was listed first
        List<Long> gone = new ArrayList<>(listed.keySet());
        gone.removeAll(now.keySet());
        gone.sort(Comparator.comparing(id -> isSignatureSlot(listed.get(id))));
        return gone.isEmpty() ? null : listed.remove(gone.get(0));
    }

    private static boolean isSignatureSlot(Slot slot) {
        try {
            return slot.getToken().getTokenInfo().getLabel().trim().endsWith(SIGNATURE_SLOT_SUFFIX);
        } catch (TokenException e) {
            return false;
        }
    }

    /** The serials of the cards in the readers, each read once when its card comes in, on a PC/SC context of its own:
     *  pcsc-lite contexts must not be shared between threads. */
    private synchronized Set<String> serialsOfCardsInReaders() {
        Map<String, String> serials = new HashMap<>();
        List<CardTerminal> terminals;
        try {
            if (readers == null) {
                readers = TerminalFactory.getInstance("PC/SC", null, new Smartcardio()).terminals();
            }
            terminals = readers.list(CardTerminals.State.CARD_PRESENT);
        } catch (CardException | NoSuchAlgorithmException | RuntimeException e) {
            LOGGER.debug("No PC/SC reader: {}", e.getMessage());
            readers = null;
            serialsByReader.clear();
            return new HashSet<>();
        }
        for (CardTerminal terminal : terminals) {
            if (serialsByReader.containsKey(terminal.getName())) {
                serials.put(terminal.getName(), serialsByReader.get(terminal.getName()));
                continue;
            }
            try {
                Card card = terminal.connect("*");
                try {
                    ResponseAPDU answer = card.getBasicChannel().transmit(GET_SERIAL);
                    if (answer.getSW() == 0x9000) {
                        serials.put(terminal.getName(), new String(answer.getData(), StandardCharsets.US_ASCII));
                    }
                } finally {
                    card.disconnect(false);
                }
            } catch (CardException | RuntimeException e) {
                // the card went out while being read
                LOGGER.debug("No serial read from the card in {}: {}", terminal.getName(), e.getMessage());
            }
        }
        serialsByReader = serials;
        return new HashSet<>(serials.values());
    }
}
