// Stand-in for IAIK PKCS#11 Wrapper's iaik.pkcs.pkcs11.objects.Storage: the attributes of every storage object.
package iaik.pkcs.pkcs11.objects;

import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_CLASS;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_LABEL;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_PRIVATE;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_TOKEN;

public class Storage extends Object {

    protected Storage(long objectClass) {
        putLong(CKA_CLASS, objectClass);
    }

    public BooleanAttribute getToken() {
        return attribute(CKA_TOKEN, BooleanAttribute::new);
    }

    public BooleanAttribute getPrivate() {
        return attribute(CKA_PRIVATE, BooleanAttribute::new);
    }

    public CharArrayAttribute getLabel() {
        return attribute(CKA_LABEL, CharArrayAttribute::new);
    }
}
