/*
 * Stands in for the smart card (Gemalto IDPrime MD840 or IAS-ECC) in a USB reader: it plugs into a reader of
 * vsmartcard's virtual reader driver (vpcd, loaded by pcscd) over TCP, powers on with the card's ATR and answers
 * APDUs. Connecting inserts the card, closing the connection (close(), SIGTERM) removes it. What the card holds
 * for PKCS#11 (keys, certificate, status objects) is the SoftHSM2 token made by stubs/start-card.sh; GET DATA
 * (INS CA) answers that token's serial, which ties the card to its PKCS#11 slots.
 *
 * Run: java stubs/src/main/java/stubs/card/VirtualCard.java [MD840|IAS] [port] [token serial]
 */
package stubs.card;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;

public class VirtualCard implements Closeable {

    private static final System.Logger LOGGER = System.getLogger(VirtualCard.class.getName());

    /** vpcd's first reader ("Virtual PCD 00 00"); the next reader listens on the next port. */
    public static final int DEFAULT_PORT = 35963;

    private static final int CTRL_OFF = 0;
    private static final int CTRL_ON = 1;
    private static final int CTRL_RESET = 2;
    private static final int CTRL_ATR = 4;

    private static final byte INS_GET_DATA = (byte) 0xCA;
    private static final byte[] SW_OK = {(byte) 0x90, 0x00};
    private static final byte[] SW_NOT_FOUND = {0x6A, (byte) 0x88};
    private static final byte[] SW_INS_NOT_SUPPORTED = {0x6D, 0x00};

    public enum Type {
        MD840("3B7F96000080318065B0850300EF120FFE829000"),
        IAS("3B7F9600000031B8644070141073940180829000");

        private final byte[] atr;

        Type(String atr) {
            this.atr = HexFormat.of().parseHex(atr);
        }

        public byte[] getAtr() {
            return atr.clone();
        }
    }

    private final Type type;
    private final String serial;
    private final Socket socket;
    private final Thread reader;
    private boolean powered;

    /**
     * Inserts the card into the vpcd reader listening on host:port.
     *
     * @param serial the serial of the card's PKCS#11 token, or null
     */
    public VirtualCard(Type type, String host, int port, String serial) throws IOException {
        this.type = type;
        this.serial = serial;
        this.socket = new Socket(host, port);
        this.reader = new Thread(this::serve, "virtual-card-" + port);
        reader.start();
        LOGGER.log(System.Logger.Level.INFO, "{0} card inserted into the reader at {1}:{2,number,#}", type, host, port);
    }

    private void serve() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                byte[] message = new byte[in.readUnsignedShort()];
                in.readFully(message);
                byte[] answer = message.length == 1 ? control(message[0]) : transmit(message);
                if (answer != null) {
                    out.writeShort(answer.length);
                    out.write(answer);
                    out.flush();
                }
            }
        } catch (EOFException e) {
            LOGGER.log(System.Logger.Level.INFO, "reader closed the connection");
        } catch (IOException e) {
            LOGGER.log(System.Logger.Level.DEBUG, "card connection ended: {0}", e.getMessage());
        }
    }

    private byte[] control(int code) {
        switch (code) {
            case CTRL_OFF:
                powered = false;
                return null;
            case CTRL_ON:
            case CTRL_RESET:
                powered = true;
                return null;
            case CTRL_ATR:
                return type.getAtr();
            default:
                LOGGER.log(System.Logger.Level.WARNING, "unknown control code {0}", code);
                return null;
        }
    }

    private byte[] transmit(byte[] apdu) {
        if (!powered || apdu.length < 4 || apdu[1] != INS_GET_DATA) {
            return SW_INS_NOT_SUPPORTED;
        }
        if (serial == null) {
            return SW_NOT_FOUND;
        }
        byte[] data = serial.getBytes(StandardCharsets.US_ASCII);
        byte[] answer = Arrays.copyOf(data, data.length + SW_OK.length);
        System.arraycopy(SW_OK, 0, answer, data.length, SW_OK.length);
        return answer;
    }

    /** Blocks until the reader side ends the connection or the card is removed. */
    public void waitForRemoval() throws InterruptedException {
        reader.join();
    }

    /** Removes the card from the reader. */
    @Override
    public void close() throws IOException {
        socket.close();
        try {
            reader.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        LOGGER.log(System.Logger.Level.INFO, "{0} card removed", type);
    }

    public static void main(String[] args) throws Exception {
        Type type = args.length > 0 ? Type.valueOf(args[0].toUpperCase()) : Type.MD840;
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        String serial = args.length > 2 ? args[2] : null;
        VirtualCard card = new VirtualCard(type, "127.0.0.1", port, serial);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                card.close();
            } catch (IOException e) {
                LOGGER.log(System.Logger.Level.DEBUG, "removal: {0}", e.getMessage());
            }
        }));
        card.waitForRemoval();
    }
}
