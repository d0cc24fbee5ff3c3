// Stand-in for IAIK PKCS#11 Wrapper's iaik.pkcs.pkcs11.objects.RSAPublicKey.
package iaik.pkcs.pkcs11.objects;

import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_ENCRYPT;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_MODULUS_BITS;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_PUBLIC_EXPONENT;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_VERIFY;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_WRAP;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKK_RSA;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKO_PUBLIC_KEY;

/**
 * Read back from the token, this key gets only CKA_TOKEN, CKA_PRIVATE and CKA_LABEL, so these
 * getters stay empty, whereas IAIK reads them all.
 */
public class RSAPublicKey extends Key {

    public RSAPublicKey() {
        super(CKO_PUBLIC_KEY, CKK_RSA);
    }

    public LongAttribute getModulusBits() {
        return attribute(CKA_MODULUS_BITS, LongAttribute::new);
    }

    public ByteArrayAttribute getPublicExponent() {
        return attribute(CKA_PUBLIC_EXPONENT, ByteArrayAttribute::new);
    }

    public BooleanAttribute getVerify() {
        return attribute(CKA_VERIFY, BooleanAttribute::new);
    }

    public BooleanAttribute getEncrypt() {
        return attribute(CKA_ENCRYPT, BooleanAttribute::new);
    }

    public BooleanAttribute getWrap() {
        return attribute(CKA_WRAP, BooleanAttribute::new);
    }
}
