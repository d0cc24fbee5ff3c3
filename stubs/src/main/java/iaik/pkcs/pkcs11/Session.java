// Stand-in for IAIK PKCS#11 Wrapper's iaik.pkcs.pkcs11.Session: a session with a token, handing on to
// org.xipki:ipkcs11wrapper's Session.
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.objects.KeyPair;
import iaik.pkcs.pkcs11.objects.Object;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import stubs.card.CardMiddleware;

import org.xipki.pkcs11.wrapper.KeyPairTemplate;
import org.xipki.pkcs11.wrapper.PKCS11Constants;
import org.xipki.pkcs11.wrapper.PKCS11KeyPair;

public class Session {

    /** Who logs in: the security officer (false) or the user (true). */
    public interface UserType {
        boolean SO = false;
        boolean USER = true;
    }

    private final Token token;
    private final org.xipki.pkcs11.wrapper.Session session;

    Session(Token token, org.xipki.pkcs11.wrapper.Session session) {
        this.token = token;
        this.session = session;
    }

    public Token getToken() {
        return token;
    }

    public void login(boolean userType, char[] pin) throws TokenException {
        PKCS11Exception.Call<Void> login = () -> {
            session.login(userType ? PKCS11Constants.CKU_USER : PKCS11Constants.CKU_SO, pin);
            return null;
        };
        // For the user on a card-middleware module, login goes through CardMiddleware.userLogin
        // with the token's trimmed serial number, unlike the IAIK wrapper, which only calls
        // C_Login.
        if (userType && token.getSlot().getModule().isCardMiddleware()) {
            CardMiddleware.userLogin(token.getTokenInfo().getSerialNumber().trim(), login);
        } else {
            PKCS11Exception.call(login);
        }
    }

    public void logout() throws TokenException {
        PKCS11Exception.call(() -> {
            session.logout();
            return null;
        });
    }

    public void closeSession() throws TokenException {
        PKCS11Exception.call(() -> {
            session.closeSession();
            return null;
        });
    }

    public void setPIN(char[] oldPin, char[] newPin) throws TokenException {
        PKCS11Exception.call(() -> {
            session.setPIN(oldPin, newPin);
            return null;
        });
    }

    public void initPIN(char[] pin) throws TokenException {
        PKCS11Exception.call(() -> {
            session.initPIN(pin);
            return null;
        });
        // After C_InitPIN succeeds, this stub also reports the token's trimmed serial number to
        // CardMiddleware, a step the IAIK wrapper does not take.
        CardMiddleware.userPinInitialized(token.getTokenInfo().getSerialNumber().trim());
    }

    public boolean isSetUtf8Encoding() {
        return session.isSetUtf8Encoding();
    }

    /** Creates an object from the template; returns the template, now holding the new object's handle. */
    public Object createObject(Object template) throws TokenException {
        template.setObjectHandle(PKCS11Exception.call(() -> session.createObject(template.toAttributeVector())));
        return template;
    }

    /**
     * C_SetAttributeValue. SoftHSM keeps the CKA_VALUE of a data object read-only where the cards' middleware lets it
     * change: a data object refused so is made anew with the new values, and the old one destroyed.
     */
    public void setAttributeValues(Object object, Object template) throws TokenException {
        try {
            session.setAttributeValues(object.getObjectHandle(), template.toAttributeVector());
        } catch (org.xipki.pkcs11.wrapper.PKCS11Exception e) {
            Object current = PKCS11Exception.call(() -> Object.read(session, object.getObjectHandle()));
            if (e.getErrorCode() != PKCS11Constants.CKR_ATTRIBUTE_READ_ONLY || !(current instanceof GenericTemplate)) {
                throw new PKCS11Exception(e.getErrorCode());
            }
            current.putAll(template);
            object.setObjectHandle(PKCS11Exception.call(() -> session.createObject(current.toAttributeVector())));
            PKCS11Exception.call(() -> {
                session.destroyObject(current.getObjectHandle());
                return null;
            });
        }
    }

    public void destroyObject(Object object) throws TokenException {
        PKCS11Exception.call(() -> {
            session.destroyObject(object.getObjectHandle());
            return null;
        });
    }

    public void findObjectsInit(Object template) throws TokenException {
        PKCS11Exception.call(() -> {
            session.findObjectsInit(template.toAttributeVector());
            return null;
        });
    }

    public Object[] findObjects(int maxObjectCount) throws TokenException {
        return PKCS11Exception.call(() -> {
            long[] handles = session.findObjects(maxObjectCount);
            Object[] objects = new Object[handles.length];
            for (int i = 0; i < handles.length; i++) {
                objects[i] = Object.read(session, handles[i]);
            }
            return objects;
        });
    }

    public void findObjectsFinal() throws TokenException {
        PKCS11Exception.call(() -> {
            session.findObjectsFinal();
            return null;
        });
    }

    public KeyPair generateKeyPair(Mechanism mechanism, Object publicKeyTemplate, Object privateKeyTemplate)
            throws TokenException {
        PKCS11KeyPair keyPair = PKCS11Exception.call(() -> session.generateKeyPair(mechanism.toXipki(),
                new KeyPairTemplate(privateKeyTemplate.toAttributeVector(), publicKeyTemplate.toAttributeVector())));
        return PKCS11Exception.call(() -> new KeyPair(Object.read(session, keyPair.getPublicKey()),
                Object.read(session, keyPair.getPrivateKey())));
    }
}
