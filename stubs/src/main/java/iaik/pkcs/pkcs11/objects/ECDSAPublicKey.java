// Stand-in for IAIK PKCS#11 Wrapper's iaik.pkcs.pkcs11.objects.ECDSAPublicKey.
package iaik.pkcs.pkcs11.objects;

import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_EC_PARAMS;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKK_EC;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKO_PUBLIC_KEY;

public class ECDSAPublicKey extends Key {

    public ECDSAPublicKey() {
        super(CKO_PUBLIC_KEY, CKK_EC);
    }

    /**
     * Left unread from the token, unlike IAIK.
     */
    public ByteArrayAttribute getEcdsaParams() {
        return attribute(CKA_EC_PARAMS, ByteArrayAttribute::new);
    }
}
