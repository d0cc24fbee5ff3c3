// Stand-in for IAIK PKCS#11 Wrapper's iaik.pkcs.pkcs11.Token, handing on to org.xipki:ipkcs11wrapper's Token and, for
// the calls that its object layer lacks, to the native wrapper (iaik.pkcs.pkcs11.wrapper.PKCS11) it carries.
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

public class Token {

    private final Slot slot;
    private final org.xipki.pkcs11.wrapper.Token token;

    Token(Slot slot, org.xipki.pkcs11.wrapper.Token token) {
        this.slot = slot;
        this.token = token;
    }

    public Slot getSlot() {
        return slot;
    }

    public TokenInfo getTokenInfo() throws TokenException {
        return new TokenInfo(PKCS11Exception.call(token::getTokenInfo));
    }

    public Session openSession(boolean serialSession, boolean rwSession, Object application, Object notify)
            throws TokenException {
        return new Session(this, PKCS11Exception.call(() -> token.openSession(rwSession)));
    }

    public void closeAllSessions() throws TokenException {
        slot.getModule().getPKCS11Module().getPKCS11Module().C_CloseAllSessions(slot.getSlotID());
    }

    /** C_InitToken; the label is padded with blanks to the 32 chars that PKCS#11 reads. */
    public void initToken(char[] pin, String label) throws TokenException {
        slot.getModule().getPKCS11Module().getPKCS11Module().C_InitToken(slot.getSlotID(), pin,
                String.format("%-32s", label).toCharArray(), token.isUseUtf8Encoding());
    }
}
