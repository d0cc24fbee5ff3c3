// Stand-in for the TokenManager of IAIK's commercial PKCS#11 provider (iaik.pkcs.pkcs11.provider.TokenManager): the
// token of the provider's slot, as a KeyStore "PKCS11" of the JDK's SunPKCS11 and as wrapper sessions.
package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.TokenException;

import java.security.KeyStore;
import java.security.ProviderException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(TokenManager.class);

    private final IAIKPkcs11 provider;
    private KeyStore keyStore;

    TokenManager(IAIKPkcs11 provider) {
        this.provider = provider;
    }

    synchronized void loadKeyStore(char[] userPIN) {
        try {
            keyStore = load(userPIN);
        } catch (Exception e) {
            // the library's sessions of the slot may have been closed meanwhile (C_CloseAllSessions when unblocking)
            LOGGER.debug("Key store not loaded ({}), again with new sessions", e.getMessage());
            provider.renewSunPkcs11();
            try {
                keyStore = load(userPIN);
            } catch (Exception again) {
                throw new ProviderException("Cannot open the token's key store", again);
            }
        }
    }

    private KeyStore load(char[] userPIN) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS11", provider.getSunPkcs11());
        store.load(null, userPIN);
        return store;
    }

    /** The token's key store; loaded without PIN (public objects only) when no user PIN was set. */
    public synchronized KeyStore getKeyStore() {
        if (keyStore == null) {
            loadKeyStore(null);
        }
        return keyStore;
    }

    public Session getSession(boolean rwSession) throws TokenException {
        Slot slot = getSlot();
        if (slot == null || slot.getToken() == null) {
            throw new TokenException("No token in slot " + provider.getSlotId());
        }
        return slot.getToken().openSession(true, rwSession, null, null);
    }

    public void closeSession(Session session) throws TokenException {
        session.closeSession();
    }

    public boolean isTokenPresent() throws TokenException {
        Slot slot = getSlot();
        return slot != null && slot.getSlotInfo().isTokenPresent();
    }

    private Slot getSlot() throws TokenException {
        for (Slot slot : IAIKPkcs11.getModule(provider.getProperties()).getSlotList(false)) {
            if (slot.getSlotID() == provider.getSlotId()) {
                return slot;
            }
        }
        return null;
    }
}
