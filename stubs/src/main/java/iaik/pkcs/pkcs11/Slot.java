// Stand-in for IAIK PKCS#11 Wrapper's iaik.pkcs.pkcs11.Slot, handing on to org.xipki:ipkcs11wrapper's Slot.
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import org.xipki.pkcs11.wrapper.SlotInfo;

public class Slot {

    private final Module module;
    private final org.xipki.pkcs11.wrapper.Slot slot;

    Slot(Module module, org.xipki.pkcs11.wrapper.Slot slot) {
        this.module = module;
        this.slot = slot;
    }

    public long getSlotID() {
        return slot.getSlotID();
    }

    /**
     * Returns org.xipki's SlotInfo, where IAIK's Slot returns its own iaik.pkcs.pkcs11.SlotInfo.
     */
    public SlotInfo getSlotInfo() throws TokenException {
        return PKCS11Exception.call(slot::getSlotInfo);
    }

    /** The token in this slot, or null when the slot holds none. */
    public Token getToken() throws TokenException {
        org.xipki.pkcs11.wrapper.Token token = PKCS11Exception.call(slot::getNullableToken);
        return token == null ? null : new Token(this, token);
    }

    /** Whether PINs and labels go to the token as UTF-8 (true) or one byte per char (false). */
    public void setUtf8Encoding(boolean utf8Encoding) {
        slot.setUseUtf8Encoding(utf8Encoding);
    }

    Module getModule() {
        return module;
    }
}
