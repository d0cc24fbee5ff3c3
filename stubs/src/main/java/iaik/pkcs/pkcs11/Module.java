// Stand-in for IAIK PKCS#11 Wrapper's iaik.pkcs.pkcs11.Module: a loaded PKCS#11 library, handing on to
// org.xipki:ipkcs11wrapper's PKCS11Module (which carries IAIK's native wrapper).
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;

import stubs.card.CardMiddleware;

import org.xipki.pkcs11.wrapper.PKCS11Constants;
import org.xipki.pkcs11.wrapper.PKCS11Module;

public class Module {

    private final PKCS11Module module;
    private final CardMiddleware middleware;

    private Module(PKCS11Module module, CardMiddleware middleware) {
        this.module = module;
        this.middleware = middleware;
    }

    public static Module getInstance(String pkcs11ModulePath) throws IOException {
        return new Module(PKCS11Module.getInstance(pkcs11ModulePath), CardMiddleware.forLibrary(pkcs11ModulePath));
    }

    /** C_Initialize; a library that this process has already initialised (e.g. by SunPKCS11) is taken as it is. */
    public void initialize(Object initArgs) throws TokenException {
        // initArgs is ignored, so C_Initialize gets no arguments here, whereas IAIK's wrapper
        // passes its initialize arguments on.
        try {
            module.initialize();
        } catch (org.xipki.pkcs11.wrapper.PKCS11Exception e) {
            if (e.getErrorCode() != PKCS11Constants.CKR_CRYPTOKI_ALREADY_INITIALIZED) {
                throw new PKCS11Exception(e.getErrorCode());
            }
        }
    }

    public Info getInfo() throws TokenException {
        try {
            return new Info(module.getInfo());
        } catch (org.xipki.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e.getErrorCode());
        } catch (org.xipki.pkcs11.wrapper.TokenException e) {
            throw new TokenException(e);
        }
    }

    public Slot[] getSlotList(boolean tokenPresent) throws TokenException {
        org.xipki.pkcs11.wrapper.Slot[] slots = PKCS11Exception.call(() -> module.getSlotList(tokenPresent));
        Slot[] result = new Slot[slots.length];
        for (int i = 0; i < slots.length; i++) {
            result[i] = new Slot(this, slots[i]);
        }
        // With card middleware and tokenPresent set, CardMiddleware filters the slot list, unlike
        // IAIK's Module, which returns the slots from C_GetSlotList as they are.
        return middleware == null || !tokenPresent ? result : middleware.slotsOfCardsInReaders(result);
    }

    public Slot waitForSlotEvent(boolean dontBlock, Object reserved) throws TokenException {
        if (middleware != null) {
            return middleware.waitForSlotEvent(dontBlock, () -> getSlotList(false));
        }
        org.xipki.pkcs11.wrapper.Slot slot = PKCS11Exception.call(() -> module.waitForSlotEvent(dontBlock));
        return slot == null ? null : new Slot(this, slot);
    }

    /** true for a card maker's library (the card middleware's behaviour applies). */
    boolean isCardMiddleware() {
        return middleware != null;
    }

    PKCS11Module getPKCS11Module() {
        return module;
    }
}
