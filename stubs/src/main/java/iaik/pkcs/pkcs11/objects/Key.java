// Stand-in for IAIK PKCS#11 Wrapper's iaik.pkcs.pkcs11.objects.Key: a key object (class and key type set).
package iaik.pkcs.pkcs11.objects;

import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_ID;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_KEY_TYPE;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_LABEL;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_PRIVATE;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_TOKEN;

public class Key extends Storage {

    protected Key(long objectClass, long keyType) {
        super(objectClass);
        putLong(CKA_KEY_TYPE, keyType);
    }

    public ByteArrayAttribute getId() {
        return attribute(CKA_ID, ByteArrayAttribute::new);
    }

    @Override
    protected long[] readableTypes() {
        // Only these are read from the token; IAIK reads all the key's attributes.
        return new long[] {CKA_TOKEN, CKA_PRIVATE, CKA_LABEL, CKA_ID};
    }
}
