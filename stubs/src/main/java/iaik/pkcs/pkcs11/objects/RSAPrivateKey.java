// Stand-in for IAIK PKCS#11 Wrapper's iaik.pkcs.pkcs11.objects.RSAPrivateKey.
package iaik.pkcs.pkcs11.objects;

import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_ID;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_LABEL;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_MODULUS;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_PRIVATE;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_SENSITIVE;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_SIGN;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_TOKEN;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_UNWRAP;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKK_RSA;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKO_PRIVATE_KEY;

public class RSAPrivateKey extends Key {

    public RSAPrivateKey() {
        super(CKO_PRIVATE_KEY, CKK_RSA);
    }

    public ByteArrayAttribute getModulus() {
        return attribute(CKA_MODULUS, ByteArrayAttribute::new);
    }

    public BooleanAttribute getSensitive() {
        return attribute(CKA_SENSITIVE, BooleanAttribute::new);
    }

    public BooleanAttribute getSign() {
        return attribute(CKA_SIGN, BooleanAttribute::new);
    }

    public BooleanAttribute getUnwrap() {
        return attribute(CKA_UNWRAP, BooleanAttribute::new);
    }

    @Override
    protected long[] readableTypes() {
        // Only these attributes are read back from the token, so getSign and getSensitive stay
        // without a value, whereas IAIK's wrapper reads all attributes its class defines.
        return new long[] {CKA_TOKEN, CKA_PRIVATE, CKA_LABEL, CKA_ID, CKA_MODULUS};
    }
}
