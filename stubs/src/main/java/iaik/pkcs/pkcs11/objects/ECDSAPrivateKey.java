// Stand-in for IAIK PKCS#11 Wrapper's iaik.pkcs.pkcs11.objects.ECDSAPrivateKey.
package iaik.pkcs.pkcs11.objects;

import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKK_EC;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKO_PRIVATE_KEY;

public class ECDSAPrivateKey extends Key {

    public ECDSAPrivateKey() {
        super(CKO_PRIVATE_KEY, CKK_EC);
    }
}
