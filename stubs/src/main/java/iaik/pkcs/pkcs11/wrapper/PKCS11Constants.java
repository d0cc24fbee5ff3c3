// Stand-in for IAIK PKCS#11 Wrapper's iaik.pkcs.pkcs11.wrapper.PKCS11Constants: the constants the program names,
// taken from org.xipki:ipkcs11wrapper's PKCS11Constants.
package iaik.pkcs.pkcs11.wrapper;

public interface PKCS11Constants {

    long CKM_RSA_PKCS_KEY_PAIR_GEN = org.xipki.pkcs11.wrapper.PKCS11Constants.CKM_RSA_PKCS_KEY_PAIR_GEN;

    long CKM_EC_KEY_PAIR_GEN = org.xipki.pkcs11.wrapper.PKCS11Constants.CKM_EC_KEY_PAIR_GEN;

    long CKR_PIN_INCORRECT = org.xipki.pkcs11.wrapper.PKCS11Constants.CKR_PIN_INCORRECT;

    long CKR_PIN_LOCKED = org.xipki.pkcs11.wrapper.PKCS11Constants.CKR_PIN_LOCKED;
}
