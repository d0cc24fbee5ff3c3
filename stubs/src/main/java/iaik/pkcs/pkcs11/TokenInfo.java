// Stand-in for IAIK PKCS#11 Wrapper's iaik.pkcs.pkcs11.TokenInfo: the token's information, read through
// org.xipki:ipkcs11wrapper.
package iaik.pkcs.pkcs11;

import org.xipki.pkcs11.wrapper.PKCS11Constants;

import stubs.card.CardMiddleware;

public class TokenInfo {

    private final org.xipki.pkcs11.wrapper.TokenInfo info;

    TokenInfo(org.xipki.pkcs11.wrapper.TokenInfo info) {
        this.info = info;
    }

    public String getLabel() {
        return info.getLabel();
    }

    public String getManufacturerID() {
        return info.getManufacturerID();
    }

    public String getSerialNumber() {
        return info.getSerialNumber();
    }

    public boolean isUserPinLocked() {
        // Unlike IAIK, which reads only CKF_USER_PIN_LOCKED, CardMiddleware can also report the
        // PIN as locked.
        return info.hasFlagBit(PKCS11Constants.CKF_USER_PIN_LOCKED)
                || CardMiddleware.isUserPinLocked(getSerialNumber().trim());
    }

    @Override
    public String toString() {
        return info.toString();
    }
}
